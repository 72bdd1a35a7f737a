package com.oblaria.microbus

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Drives a Compose screen through its semantics tree, as a user would: read the texts, click,
 * type. No Compose test artifacts are served here, so this stands in for a Compose test rule.
 */
class Screen(private val activity: Activity) {

    /**
     * Compose roots can sit at any depth of the view tree, so the whole tree is walked.
     */
    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Unwraps ContextWrappers until it reaches an Activity, so windows whose context wraps this
     * activity count as its own.
     */
    private tailrec fun Context.owner(): Context =
        if (this is ContextWrapper && this !is Activity) baseContext.owner() else this

    /** Every Compose root of this activity: its own and those of its open dialogs and popups. */
    private fun allRoots(): List<RootForTest> {
        val wmg = WindowManagerGlobal.getInstance()
        // Windows owned by any other activity are left out.
        val windows = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.context.owner() === activity }
        // The decor view can also appear among the window manager's roots, so duplicates are
        // dropped before they are walked twice.
        return (listOf(activity.window.decorView) + windows).distinct().flatMap { roots(it) }
    }

    private fun nodes(roots: List<RootForTest> = allRoots()): List<SemanticsNode> =
        roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts on screen, in tree order. */
    fun texts(): List<String> = settle().let { nodes().flatMap { it.texts() } }

    fun has(text: String): Boolean = texts().any { text in it }

    /** Runs the main looper (frames, posted work) and gives background work [realMs] to land. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(realMs: Long = 100): Screen {
        val deadline = System.currentTimeMillis() + realMs
        do {
            // Each pass moves the fake main clock one 16 ms frame. The real sleep lets background
            // threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // No window is drawn here, so layout (and with it lazy lists' new items) runs on request.
            allRoots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        return this
    }

    /** Waits up to [timeoutMs] for [text] to show; fails with the screen's texts when it does not. */
    fun waitFor(text: String, timeoutMs: Long = 8_000): Screen {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            // Spins without sleeping, because has() settles on every check. The check throws
            // IllegalStateException and lists the texts on screen.
            check(System.currentTimeMillis() < deadline) { "\"$text\" not on screen: ${texts()}" }
        }
        return this
    }

    /** Where a user meets [text]: the topmost window (an open dialog) first, the whole text before a part of one. */
    private fun find(text: String): SemanticsNode = settle().let {
        // Later windows are on top, so reversing the list searches an open dialog before the
        // screen under it.
        val nodes = nodes(allRoots().asReversed())
        // An exact text match wins over a node where the text is only part of a longer text.
        nodes.firstOrNull { n -> text in n.texts() } ?: nodes.firstOrNull { n -> n.texts().any { text in it } }
    } ?: error("\"$text\" not on screen: ${texts()}")

    /** Clicks the clickable node that shows [text], or its nearest clickable ancestor. */
    fun click(text: String): Screen {
        var node: SemanticsNode? = find(text)
        // Climbs the merged tree to the nearest ancestor that has an OnClick action.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!()
        return settle()
    }

    /** Types [value] into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0): Screen {
        // The index counts editable nodes in tree order across every root, dialogs included.
        val fields = settle().let { nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null } }
        val field = checkNotNull(fields.getOrNull(index)) { "no text field $index on screen" }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        return settle()
    }
}
