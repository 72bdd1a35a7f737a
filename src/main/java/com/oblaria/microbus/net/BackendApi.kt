/*
 * Declares the suspend calls to the backend: uploading Base64 packet lists for drivers and
 * passengers, reading driver or passenger state and driver config, and listing, requesting or
 * cancelling withdrawals, each returned inside a NetResult.
 */
package com.oblaria.microbus.net

interface BackendApi {
    suspend fun syncDriver(packetsB64: List<String>): NetResult<DriverSyncResult>
    suspend fun syncPassenger(phone: String, packetsB64: List<String>): NetResult<PassengerSyncResult>
    suspend fun getDriver(busId: Int): NetResult<DriverState>
    suspend fun getPassenger(phone: String): NetResult<PassengerState>
    suspend fun getDriverConfig(): NetResult<DriverConfigResult>
    suspend fun listMyWithdrawals(): NetResult<MyWithdrawals>
    suspend fun requestWithdrawal(clientRequestId: String): NetResult<WithdrawalRequest>
    suspend fun cancelWithdrawal(withdrawalId: Long): NetResult<Unit>
}
