/*
 * Provides the app's user-facing Arabic text as compile-time constants on a single object, along
 * with a few functions that build text from counts, amounts, durations or exceptions. Callers read
 * the members directly by name. There is no setup and no mutable state. The count-based builders
 * choose among singular, dual and plural wordings. notifJustPaid and notifPaymentBody pass amounts
 * through formatSypNumber, while other builders insert raw numbers or strings that the caller has
 * already formatted.
 */
package com.oblaria.microbus.core

/**
 * The app's user-facing Arabic string table.
 */
object S {

    // ── Generic ─────────────────────────────────────────────────────────────
    const val cancel = "إلغاء"
    const val back = "رجوع"

    /** Syrian pound suffix shown after amounts. */
    const val sypSuffix = "ل.س"
    const val idle = "متوقف"
    const val driver = "سائق"
    const val passenger = "راكب"
    const val dismissOk = "حسناً"
    const val backendOffline = "لم نتمكن من الاتصال — تأكد من الإنترنت"

    // ── Driver: Bluetooth state ─────────────────────────────────────────────
    const val btIsOff = "البلوتوث مغلق"
    /**
     * Several Bluetooth-off variants differ in length and emphasis; btIsOff, btOffShort and
     * gateBluetoothTitle hold identical text but are separate constants, so editing one leaves the
     * others unchanged.
     */
    const val btOff = "البلوتوث مغلق — افتحه للمتابعة"
    const val btOffShort = "البلوتوث مغلق"
    const val btOffDriverLoud = "البلوتوث مغلق — الركاب لا يستطيعون الدفع"
    const val btOffHint = "افتح البلوتوث لرؤية المركبات"

    // ── Advertising and scanning ────────────────────────────────────────────
    const val lookingForBuses = "جارٍ البحث عن مركبات قريبة..."

    const val errAdvertiseGeneric = "حدث خلل ما. أغلق البلوتوث وافتحه ثم حاول مرة أخرى."
    const val errAdvertiseTooMany = "هناك تطبيقات كثيرة تستخدم البلوتوث حالياً. أغلقه وافتحه ثم حاول مرة أخرى."

    // Too many advertisers or an already-started advertiser get the specific message.
    fun errAdvertise(e: Throwable): String {
        // Falls back to toString() when the exception has no message, so the substring checks
        // below always have text to search.
        val message = e.message ?: e.toString()
        // Plain substring matching: a message containing either TOO_MANY_ADVERTISERS or
        // ALREADY_STARTED selects errAdvertiseTooMany. Any other message, including one with
        // neither token, gets errAdvertiseGeneric.
        return if (!message.contains("TOO_MANY_ADVERTISERS") && !message.contains("ALREADY_STARTED")) {
            errAdvertiseGeneric
        } else {
            errAdvertiseTooMany
        }
    }

    /**
     * No builder function chooses among these scan errors inside this object. errScanGeneric
     * carries the same text as errAdvertiseGeneric.
     */
    const val errScanUnsupported = "هذا الهاتف غير مدعوم لتشغيل التطبيق."
    const val errScanLocation = "افتح خدمة الموقع وارجع إلى التطبيق."
    const val errScanGeneric = "حدث خلل ما. أغلق البلوتوث وافتحه ثم حاول مرة أخرى."
    const val notifReceiving = "جاري استقبال الدفعات"
    const val notifBluetoothOff = "البلوتوث مغلق — لن تصل الدفعات"
    const val notifPaused = "الاستقبال متوقف — افتح التطبيق"
    const val notifChannelName = "الرحلة الجارية"
    const val notifChannelDescription = "يبقى استقبال الدفعات يعمل أثناء الرحلة"
    /**
     * The fare is formatted by formatSypNumber, which is defined outside this object, before the
     * currency suffix is appended.
     */
    fun notifJustPaid(fare: Int) = "وصلت دفعة · ${formatSypNumber(fare)} $sypSuffix"

    /**
     * Fare and total both go through formatSypNumber and each gets the suffix. The count is
     * appended last, in parentheses, as a raw Int; for example, fare 500, total 1500 and count 3
     * yield two formatted amounts followed by (3).
     */
    fun notifPaymentBody(fare: Int, count: Int, total: Int) =
        "${formatSypNumber(fare)} $sypSuffix · المجموع ${formatSypNumber(total)} $sypSuffix ($count)"
    /**
     * Picks Arabic number agreement by count. Zero has its own sentence, 1 and 2 use the singular
     * and dual words, 3 through 10 use the plural, and anything else, including 11 and above or a
     * negative count, takes the else branch. For example, 7 matches the 3..10 case and 15 falls to
     * else. The total is inserted as a raw Int, not through formatSypNumber.
     */
    fun notifCollected(count: Int, total: Int) = when {
        count == 0 -> "لم تصل دفعات بعد"
        count == 1 -> "دفعة واحدة · $total $sypSuffix"
        count == 2 -> "دفعتان · $total $sypSuffix"
        count in 3..10 -> "$count دفعات · $total $sypSuffix"
        else -> "$count دفعة · $total $sypSuffix"
    }

    // ── Settings gate ───────────────────────────────────────────────────────
    const val gateBothOffTitle = "افتح البلوتوث والموقع"

    const val gatePermissionsAction = "منح الصلاحيات"

    const val gatePermissionsTitle = "صلاحيات البلوتوث والموقع"
    /**
     * Multi-line texts here are joined with + between string literals, which still yields a
     * compile-time constant.
     */
    const val gatePermissionsDesc = "يستخدم التطبيق البلوتوث للإرسال والاستقبال بين السائق والراكب، " +
        "وصلاحية الموقع مطلوبة لفحص البلوتوث على بعض الهواتف."
    const val gatePermissionsBlockedDesc = "تم رفض الصلاحيات. يجب فتحها يدوياً من إعدادات التطبيق."
    const val gatePermissionsBlockedAction = "فتح إعدادات التطبيق"

    const val gateBluetoothTitle = "البلوتوث مغلق"
    const val gateBluetoothDesc = "افتح البلوتوث حتى نتمكن من التواصل مع باقي السائقين والركاب."
    const val gateBluetoothAction = "فتح البلوتوث"

    const val gateLocationTitle = "خدمة الموقع متوقفة"
    const val gateLocationDesc = "تتطلب بعض الهواتف تفعيل الموقع لفحص البلوتوث. " +
        "افتح الموقع وارجع إلى التطبيق."
    const val gateLocationAction = "فتح إعدادات الموقع"
    const val gateBothOffDesc = "يجب تفعيلهما معاً. أسرع طريقة: اسحب شريط الإشعارات وفعّلهما مباشرة، " +
        "أو اضغط أدناه لفتح إعدادات البلوتوث."
    const val gateRecheck = "تحقق مرة أخرى"

    // ── Driver ──────────────────────────────────────────────────────────────
    const val provisionalBadge = "لم تُرسل بعد"

    const val fareNotSynced = "بانتظار مزامنة الأجرة من الخادم"
    const val noActiveTripTitle = "لا توجد رحلة نشطة"
    const val noActiveTripHint = "اضغط الزر لبدء الرحلة"
    const val noTransactionsYet = "لم يدفع أحد بعد"
    const val noTransactionsHint = "ستظهر الدفعات هنا فور وصولها"
    const val unknownPassenger = "راكب غير معروف"
    const val busIdLabel = "رقم المركبة"
    const val routeLabel = "الخط"
    const val roundTrip = "رحلة"

    // ── Passenger ───────────────────────────────────────────────────────────
    const val closestToYou = "الأقرب إليك"
    const val vehicleOutOfRange = "المركبة بعيدة"
    /**
     * Ends with the word for "number", so the caller appends the vehicle number after it.
     */
    const val vehicleNumberLabel = "مركبة رقم"
    const val pay = "ادفع"
    const val paySuccessSubtitle = "وصلت الأجرة إلى السائق"
    const val payInProgress = "جارٍ الدفع..."
    const val finishCurrent = "أكمل الدفعة الجارية"
    const val tripNeedsSyncHint = "يجب مزامنة الخط والأجرة من الخادم قبل بدء الرحلة"
    /**
     * The phone's clock is off, so payments are refused until it is corrected.
     */
    const val clockWrongHint = "وقت هاتفك غير صحيح — اضبط الساعة من الإعدادات لتتمكن من الدفع"

    // ── Login ───────────────────────────────────────────────────────────────
    const val loginPhonePrompt = "ما رقم هاتفك؟"
    const val loginPhoneHint = "سنرسل إليك رمز تحقق على هذا الرقم"
    const val phonePlaceholder = "09xx xxx xxx"
    const val phoneLabel = "رقم الهاتف"
    const val loginSendOtp = "إرسال الرمز"
    const val loginOtpPrompt = "أدخل رمز التحقق"
    /**
     * The phone string is inserted exactly as passed.
     */
    fun loginOtpHint(phone: String) = "أرسلنا رمزاً إلى $phone"
    const val loginChangePhone = "تغيير الرقم"
    const val loginVerify = "تأكيد"
    const val loginVerifying = "جارٍ التحقق..."
    /**
     * These two messages state the digit rules as text only; nothing in this object checks input
     * against them.
     */
    const val otpInvalid = "يجب أن يتكون الرمز من 6 أرقام"
    const val phoneInvalid = "يجب أن يبدأ الرقم بـ 09 ويتكون من 10 أرقام"
    const val otpWrong = "الرمز غير صحيح — حاول مرة أخرى"
    const val otpResend = "لم يصلك الرمز؟ أعد الإرسال"
    const val alreadyActiveTitle = "حسابك مفتوح على جهاز آخر"
    /**
     * Four literals are concatenated into one constant. The \n\n splits the body into two
     * paragraphs before the part about contacting the administration.
     */
    const val alreadyActiveBody =
        "يجب أولاً التأكد من أن الجهاز الآخر قام بمزامنة كل دفعاتك مع الخادم، ثم تسجيل الخروج منه. " +
            "بعد ذلك يمكنك تسجيل الدخول من هنا.\n\n" +
            "إذا لم يعد لديك وصول إلى الجهاز الآخر، تواصل مع الإدارة لتفعيل حسابك. " +
            "تنبيه: أي دفعات لم تتم مزامنتها ستُفقد."

    /** Countdown before the code can be re-sent. */
    fun otpResendIn(seconds: Int) = "إعادة الإرسال بعد $seconds ث"
    const val scanCta = "امسح رمز المركبة"
    const val scanCtaHint = "أسرع من انتظار ظهور المركبة"
    const val scanTitle = "امسح رمز المركبة"
    const val scanHint = "وجّه الكاميرا نحو الرمز الملصق داخل المركبة"
    const val scanMismatch = "الرمز لا يطابق المركبة التي أنت فيها"

    const val scanAgain = "حاول مرة أخرى"
    const val scanCameraDenied = "لا يمكن فتح الكاميرا. اختر المركبة من القائمة بدلاً من ذلك."
    const val scanNoBeacon = "لم يبدأ السائق الرحلة، أو أنك لست داخل هذه المركبة"
    const val scanUnreadable = "الرمز غير صالح"
    const val lookingForBusesHint = "تأكد من أنك داخل المركبة"
    const val tapPayHint = "تأكد من رقم المركبة التي ركبتها ثم اضغط ادفع"
    const val tripActive = "الرحلة جارية"
    const val tripDuration = "المدة"

    /** "رحلة رقم 12" — the bus's running trip number. */
    fun tripNumber(n: Int) = "رحلة رقم $n"

    // ── Payment notifications ───────────────────────────────────────────────
    const val notifPaymentTitle = "وصلت دفعة جديدة"

    const val notifPaymentChannelName = "الدفعات الواردة"
    const val notifPaymentChannelDescription = "تنبيه عند وصول كل دفعة"
    const val paidTo = "تمت الدفعة"

    const val updateRequiredTitle = "يجب تحديث التطبيق"
    /**
     * Both versions are inserted as raw Ints, current first and required second.
     */
    fun updateVersionLine(current: Int, required: Int) =
        "النسخة الحالية $current · المطلوبة $required"

    const val paymentFailedTitle = "لم تتم الدفعة"

    const val paymentFailed = "لم تتم الدفعة. تمت إعادة رصيدك، حاول مرة أخرى."

    const val errPermDenied = "هناك صلاحية ناقصة. حاول مرة أخرى."

    // ── Update gate ─────────────────────────────────────────────────────────
    const val updateDownload = "تحميل النسخة الجديدة"
    const val updateNoLink = "تواصل مع الإدارة للحصول على النسخة الجديدة."
    /**
     * The two paragraphs are separated by a blank line, and the whole body remains a single
     * constant.
     */
    const val updateRequiredBody =
        "هذه النسخة لم تعد مدعومة. حمّل النسخة الجديدة للمتابعة.\n\n" +
        "دفعاتك المحفوظة على الهاتف لن تضيع — سيتم إرسالها تلقائياً عند توفر الإنترنت."

    // ── Payment history ─────────────────────────────────────────────────────
    const val paymentHistoryTitle = "سجل الدفعات"
    const val paymentHistoryEmpty = "لم تدفع أي مبلغ حتى الآن"
    const val paymentUnconfirmed = "غير مؤكدة"
    /**
     * monthNames is a 12-entry list starting with January at index 0, so a 1-based calendar month
     * must be reduced by one before indexing.
     */
    const val today = "اليوم"
    const val yesterday = "أمس"

    // Levantine month names, January first.
    val monthNames = listOf(
        "كانون الثاني", "شباط", "آذار", "نيسان", "أيار", "حزيران",
        "تموز", "آب", "أيلول", "تشرين الأول", "تشرين الثاني", "كانون الأول",
    )

    const val insufficientBalance = "رصيدك غير كافٍ"
    /**
     * The text ends mid-sentence ("you need"), so the caller appends the missing amount after it.
     */
    const val insufficientBalanceFor = "رصيدك غير كافٍ — تحتاج إلى"
    const val retry = "حاول مرة أخرى"

    const val openSettings = "فتح الإعدادات"

    // ── Passenger: fare and confirmation ────────────────────────────────────
    const val fareLabel = "الأجرة"
    const val farePerPassenger = "الأجرة لكل راكب"
    const val sendingPaymentTo = "جارٍ إرسال الأجرة إلى السائق"

    const val confirmPayTitle = "تأكيد الدفع"

    // ── Driver: fares and trips ─────────────────────────────────────────────
    const val faresRejectedBadge = "مرفوضة من الخادم"

    /**
     * amount arrives as an already formatted String, so its look is decided by the caller. n is
     * inserted raw with the plural noun form.
     */
    fun unsentFaresLine(n: Int, amount: String) = "$n دفعات لم تُرسل بعد ($amount)"

    const val tripsHistory = "سجل الرحلات"
    const val tripStarted = "بدأت"
    const val tripEnded = "انتهت"
    const val tripStillActive = "لا تزال نشطة"
    const val tripTotal = "الإجمالي"
    const val tripPaymentsTitle = "دفعات هذه الرحلة"
    /**
     * Only exactly 1 selects the singular phrase. Every other value, including 0, shows the number
     * with the plural noun.
     */
    fun tripPaymentsCount(n: Int) = if (n == 1) "راكب واحد" else "$n ركاب"
    const val exportLogs = "تصدير سجل الأخطاء"

    const val startTrip = "ابدأ الرحلة"
    const val endTrip = "أنهِ الرحلة"

    const val endTripConfirmTitle = "هل تريد إنهاء الرحلة؟"
    const val endTripConfirmHint = "بعد الإنهاء سيتوقف الاستقبال، ويجب أن تبدأ رحلة جديدة."
    const val confirmEndTrip = "أنهِ الرحلة"
    const val keepTrip = "تابع الرحلة"

    // Human-readable duration for a count of minutes.
    fun durationMinutes(m: Long): String = when {
        // Any value below 1 yields the less-than-a-minute text, whether it is zero or negative.
        m < 1 -> "أقل من دقيقة"
        // 1 through 59 are printed directly as minutes; for example, 45 gives "45 دقيقة".
        m < 60 -> "$m دقيقة"
        // 60 up to 1439 minutes splits into hours and leftover minutes by integer division and
        // remainder; for example, 90 gives h = 1 and rest = 30. From 1440 on, the else branch
        // shows whole days only and drops leftover hours, so 2000 shows 1 day.
        m < 60 * 24 -> {
            val h = m / 60
            val rest = m % 60
            // Whole hours drop the minutes clause, so 120 shows only "2 ساعة".
            if (rest == 0L) "$h ساعة" else "$h ساعة و$rest دقيقة"
        }
        else -> "${m / (60 * 24)} يوم"
    }
    const val exportLogsFailed = "لم نتمكن من تصدير السجل"
    const val topupEntryTitle = "شحن رصيد"

    const val topUpNumberLabel = "رقم حسابك للشحن"
    const val copyNumber = "نسخ الرقم"
    const val copied = "تم نسخ الرقم"

    const val topupHistoryTitle = "سجل الشحن"
    const val topupHistoryEmpty = "لم يتم شحن محفظتك بعد"
    const val topupHistoryHint = "ستظهر هنا جميع الشحنات التي تدخل إلى محفظتك"
    const val driversNearbyTitle = "المركبات القريبة منك"

    const val noTripsYet = "لم تقم بأي رحلة بعد"
    const val noTripsYetHint = "ستظهر هنا أول رحلة تقوم بها"

    // ── Withdrawals ─────────────────────────────────────────────────────────
    const val withdraw = "سحب الأموال"
    const val withdrawTitle = "سحب الأموال"
    const val withdrawTotalClaimable = "المبلغ القابل للسحب"
    const val withdrawCount = "عدد الدفعات"
    /**
     * Exactly 1 gives the singular phrase. Any other count shows the number followed by the noun.
     */
    fun withdrawalCount(n: Int) = if (n == 1) "دفعة واحدة" else "$n دفعة"
    const val withdrawHowHint = "بعد الموافقة تستلم النقد من المكتب"
    const val withdrawRequestBtn = "اطلب السحب"
    /**
     * The amount is a pre-formatted String placed inside the question text.
     */
    fun withdrawConfirmTitle(amount: String) = "طلب سحب $amount؟"
    const val withdrawConfirmHint = "سيراجع المكتب طلبك ويمكنك إلغاؤه ما دام قيد الانتظار."
    const val withdrawNothing = "لا توجد دفعات قابلة للسحب"
    const val withdrawNothingHint = "جميع الدفعات التي استلمتها تم سحبها سابقاً"
    /**
     * Pending, approved and rejected each have a title and hint here, plus a shorter status word
     * further down for history rows.
     */
    const val withdrawPendingTitle = "بانتظار الموافقة"
    const val withdrawPendingHint = "تراجع الإدارة طلبك حالياً. سيظهر هنا فور الموافقة عليه."
    const val withdrawCancelBtn = "إلغاء الطلب"
    const val withdrawApprovedTitle = "تمت الموافقة"
    const val withdrawApprovedHint = "استلم النقد من المكتب"
    const val withdrawRejectedTitle = "تم رفض الطلب"

    // Shows the rejection note when there is one, otherwise points to the office.
    fun withdrawRejectedHint(note: String?): String =
        note?.takeIf { !it.isBlank() }?.let { "السبب: $it" }
            ?: "تواصل مع الإدارة لمعرفة السبب"
    const val withdrawDismiss = "حسناً"
    const val withdrawDecisionApprovedBanner = "تمت الموافقة على طلب السحب — استلم النقد من المكتب"
    const val withdrawDecisionRejectedBanner = "تم رفض طلب السحب — اضغط للتفاصيل"
    const val withdrawHistoryTitle = "سجل السحوبات"
    const val withdrawHistoryEmpty = "لم تطلب أي سحب حتى الآن"
    /**
     * withdrawStatusApproved repeats the text of withdrawApprovedTitle as a separate constant.
     */
    const val withdrawStatusPending = "بانتظار"
    const val withdrawStatusApproved = "تمت الموافقة"
    const val withdrawStatusRejected = "مرفوض"
    const val withdrawNeedsOnline = "يتطلب هذا الإجراء اتصالاً بالإنترنت. تأكد من اتصالك وحاول مرة أخرى."

    // ── Settings ────────────────────────────────────────────────────────────
    const val settings = "الإعدادات"
    const val supportSection = "المساعدة"
    const val settingsAccount = "الحساب"
    const val settingsDriverTools = "أدوات السائق"
    /**
     * The role labels repeat the text of driver and passenger at the top, but they are independent
     * constants.
     */
    const val settingsRoleDriver = "سائق"
    const val settingsRolePassenger = "راكب"

    const val balance = "رصيدك"
    const val signOut = "تسجيل الخروج"
    const val signOutConfirm = "هل تريد الخروج؟"
    const val signOutConfirmBody =
        "سيتم تسجيل خروجك والعودة إلى صفحة تسجيل الدخول."

    /**
     * n is inserted as a raw Int. The three literals join into one paragraph, each ending with a
     * space so the sentences stay apart.
     */
    fun signOutUnsyncedBody(n: Int) =
        "لديك $n دفعات لم تصل إلى الخادم. " +
            "إذا خرجت الآن قد تُفقد. " +
            "اتصل بالإنترنت وانتظر الإرسال ثم حاول مرة أخرى."

    const val signOutUnsyncedTitle = "لديك دفعات لم تُرسل بعد"

    // ── Exit confirmation ───────────────────────────────────────────────────
    const val exitConfirmTitle = "هل تريد إغلاق التطبيق؟"
    const val exitConfirmBody = "لن تصلك الدفعات الجديدة بعد الإغلاق."
    const val exitConfirmBodyDriverTrip = "رحلتك ستبقى مفتوحة، لكن لن تصلك الدفعات الجديدة بعد إغلاق التطبيق."
    const val exitConfirm = "إغلاق"
    const val stayInApp = "البقاء"

    // ── Support ─────────────────────────────────────────────────────────────
    const val supportTitle = "تواصل معنا"
    const val supportLoginCta = "تواجه مشكلة؟ تواصل معنا"
    const val supportEmailIntro = "اكتب مشكلتك أو اقتراحك هنا:"
    const val supportEmailSubject = "ملاحظة على تطبيق مواصلات"
    const val supportEmailCopied = "تم نسخ البريد: support@app.example"

    /**
     * Its wording asks the user to keep the technical block that follows it in support messages.
     */
    const val supportDiagnosticsLabel = "معلومات تقنية (لا تحذفها، تساعدنا في حل المشكلة):"
    const val syncNow = "مزامنة الآن"
    const val walletSection = "المحفظة"
}
