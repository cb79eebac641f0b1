/*
 * Plays a validator against the NFC pass service. After SELECT, it runs a two-step AES challenge
 * with the app's key to agree a session key, then MACs every command with that key. Each test
 * starts from a card with balance 20.0 and one token with sequence 9. It checks the status words,
 * the stored rows, and what reaches the screens or a notification.
 */
package com.evsaro.baseapp.service

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.evsaro.baseapp.Application
import com.evsaro.virtualcard.models.VirtualCard
import java.security.MessageDigest
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AES_IV
import unnamed.AES_KEY
import unnamed.InsufficientBalance
import unnamed.PassError
import unnamed.ProfileData
import unnamed.VirtualCardDatabase
import unnamed.VirtualCardRepository

/** The test plays the validator: it selects the pass, authenticates with the app's key and sends commands. */
@RunWith(RobolectricTestRunner::class)
class NfcHostApduServiceImplTest {
    private val app get() = RuntimeEnvironment.getApplication() as Application
    private val db get() = VirtualCardDatabase.database!!
    private val dao get() = db.virtualCardDao()
    /**
     * startPass sets this key, and mac() needs it, so every command after authentication depends
     * on startPass running first.
     */
    private lateinit var sessionKey: ByteArray

    @Before
    fun setUp() {
        // The device's platform provides BouncyCastle (ZeroBytePadding); the JVM host doesn't.
        Security.addProvider(com.android.internal.org.bouncycastle.jce.provider.BouncyCastleProvider())
        // The service needs a stored user: with no profile it answers nothing.
        app.preferences.saveProfile(ProfileData(userId = 1, token = "seed-token-ada"))
        // The tests rely on the balance 20.0 and on card data 0A0B, which the ticket request
        // returns when no ticket is active.
        dao.insert(VirtualCard(0, 4242, 0, 20.0, 0.0, 0, 0, 0, 0, 0, 0, 3, "0A0B", 34, 1, 1, "", 0))
        // The values follow the column order (sequenceNo, token, createdDate, expireDate,
        // userToken), with an expiry far ahead.
        db.openHelper.writableDatabase.execSQL("INSERT INTO VirtualCardToken VALUES (?, ?, ?, ?, ?)",
            arrayOf(9, "CITY34", "2024-01-01T10:00:00", "2999-01-01T00:00:00", "user-token"))
    }

    // Robolectric creates an Application per test in one process; WorkManager may be set up once.
    @After
    fun forgetWorkManager() = WorkManagerImpl.setDelegate(null)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    /**
     * Writes the value as four big-endian bytes: 7 gives 00 00 00 07, and 2000 gives 00 00 07 D0.
     */
    private fun int4(value: Int) = bytes(value ushr 24, value ushr 16, value ushr 8, value)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    private fun cipher(mode: String, key: ByteArray, op: Int, data: ByteArray, iv: Boolean = true) =
        Cipher.getInstance(mode).run {
            if (iv) init(op, SecretKeySpec(key, "AES"), IvParameterSpec(AES_IV)) else init(op, SecretKeySpec(key, "AES"))
            doFinal(data)
        }
    /**
     * The MAC is the last 4 bytes of the CBC encryption under the session key. A 1-byte input pads
     * to one 16-byte block, so the MAC is bytes 12 to 15.
     */
    private fun mac(data: ByteArray) = cipher("AES/CBC/ZeroBytePadding", sessionKey, Cipher.ENCRYPT_MODE, data).takeLast(4).toByteArray()

    private fun startPass(): NfcHostApduServiceImpl {
        val service = Robolectric.buildService(NfcHostApduServiceImpl::class.java).create().get()
        // This is an ISO 7816 SELECT by application id, and 9000 is the success status.
        assertEquals("9000", hex(service.processCommandApdu(bytes(0x00, 0xA4, 0x04, 0x00, 0x07, 0xF0, 0x45, 0x56, 0x53, 0x41, 0x52, 0x30, 0x00), null)!!))
        var randomB: ByteArray
        do {
            val p1 = service.processCommandApdu(bytes(0x80, 0xA5, 0x00, 0x01, 0x00), null)!!
            // Only the first 16-byte block is decrypted, and its first two bytes are the service's
            // random.
            randomB = cipher("AES/ECB/NoPadding", AES_KEY, Cipher.DECRYPT_MODE, p1.copyOf(16), iv = false).copyOf(2)
            // The card decrypts the answer with ZeroBytePadding, which drops a trailing zero: ask again.
        } while (randomB[1] == 0.toByte())
        val randomA = bytes(0x12, 0x34)
        // The 4 random bytes are padded to one block and encrypted. The service must answer with
        // randomA to show it decrypted them.
        val challenge = cipher("AES/CBC/ZeroBytePadding", AES_KEY, Cipher.ENCRYPT_MODE, randomA + randomB)
        val p2 = service.processCommandApdu(bytes(0x80, 0xA5, 0x00, 0x02, 0x10) + challenge, null)!!
        assertArrayEquals(randomA, cipher("AES/ECB/NoPadding", AES_KEY, Cipher.DECRYPT_MODE, p2.copyOf(16), iv = false).copyOf(2))
        // Interleaves the randoms: with randomA 12 34 and randomB XY ZW, the key is 12 XY 34 ZW
        // repeated four times.
        sessionKey = ByteArray(16) { if (it % 2 == 0) randomA[it / 2 % 2] else randomB[it / 2 % 2] }
        return service
    }

    private fun pay(service: NfcHostApduServiceImpl, amount: Int): ByteArray? {
        // 24 data bytes plus 4 MAC bytes give the length 0x1C; the final 0 is the expected
        // response length.
        val data = int4(7) + int4(55) + int4(1_700_000_000) + int4(amount) + bytes(1, 0, 0, 4, 0, 0, 2, 0)
        return service.processCommandApdu(bytes(0x80, 0xAA, 0x00, 0x00, 0x1C) + data + mac(data) + bytes(0), null)
    }

    private fun passStatus() = (app.provide(VirtualCardRepository::class.java) as VirtualCardRepository).passStatus.value

    @Test
    fun validatorReadsTheCardAndTakesAFare() {
        val service = startPass()
        // The answer to a card read is the data, then a 4-byte MAC, then a 2-byte status.
        val cardData = service.processCommandApdu(bytes(0x80, 0xA9, 0x00, 0x00, 0x05, 0x01) + mac(bytes(1)), null)!!
        val data = cardData.copyOf(cardData.size - 6)
        assertArrayEquals(mac(data), cardData.copyOfRange(data.size, data.size + 4))
        // Bytes 12 to 15 hold the balance in hundredths: 0x7D0 is 2000, which is 20.0.
        assertEquals("000007D0", hex(data.copyOfRange(12, 16)))
        val session = service.processCommandApdu(bytes(0x80, 0xA8, 0x00, 0x00, 0x06, 0x00, 34) + mac(bytes(0, 34)), null)!!
        // The answer carries the stored token's text and then its sequence number 9.
        assertEquals("CITY34", String(session.copyOfRange(8, 14)))
        assertEquals("00000009", hex(session.copyOfRange(14, 18)))

        // In the background the pass success becomes a notification with the new balance.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // A fare of 250 hundredths is answered with byte 01, its MAC and 9000, and leaves 20.0 −
        // 2.5 = 17.5.
        assertEquals(hex(bytes(1) + mac(bytes(1))) + "9000", hex(pay(service, 250)!!))
        assertEquals(17.5, dao.getVirtualCard()!!.balance, 0.001)
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(shadowOf(notification).contentText.endsWith("new balance: " + java.text.NumberFormat.getCurrencyInstance(java.util.Locale("", "")).format(17.5)))
        val deadline = System.currentTimeMillis() + 5000
        // The transaction row lands after the balance update, so the test polls for up to five
        // seconds.
        while (dao.getLastTransaction() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2.5, dao.getLastTransaction()!!.usedAmount, 0.001)
    }

    @Test
    fun aFareAboveTheBalanceOrAnOldCardCounterIsRefused() {
        // 2500 hundredths is 25.0, above the 20.0 balance, so it is refused with 90AE and nothing
        // is debited.
        assertEquals("90AE", hex(pay(startPass(), 2500)!!))
        assertEquals(20.0, dao.getVirtualCard()!!.balance, 0.001)
        // With the stored card counter raised to 4, a fare of 1.00 within the balance is refused
        // on a new session.
        dao.insert(dao.getVirtualCard()!!.copy(cardCounter = 4))
        pay(startPass(), 100)
        assertEquals(InsufficientBalance(20.0), passStatus())
        assertEquals(20.0, dao.getVirtualCard()!!.balance, 0.001)
    }

    @Test
    fun aValidatorOfAnotherCityIsRefused() {
        val service = startPass()
        // City 6 in the session command is refused, and the error status carries the untouched
        // balance.
        assertEquals("90AE", hex(service.processCommandApdu(bytes(0x80, 0xA8, 0x00, 0x00, 0x06, 0x00, 6) + mac(bytes(0, 6)), null)!!))
        assertEquals(PassError(app.getString(com.evsaro.coreapp.R.string.error_invalid_city), 20.0), passStatus())
    }

    @Test
    fun anNfcTicketIsOfferedUntilTheValidatorTakesIt() {
        val sql = db.openHelper.writableDatabase
        sql.execSQL("INSERT INTO NfcBusLineDetails VALUES (1, 7, 3, 'line 7')")
        // The line's later tariff has no ticket: the earlier tariff's ticket is still offered.
        sql.execSQL("INSERT INTO NfcBusLineDetails VALUES (2, 7, 4, 'line 7 half')")
        sql.execSQL("INSERT INTO NfcTickets VALUES (5, 'TICKET', 1000, 3, '2999-01-01T00:00:00', 'Full', 2.5, '', 1, 1)")
        val service = startPass()
        val request = bytes(0x80, 0xA6, 0x00, 0x00, 0x09, 0x01) + int4(7)
        val offer = service.processCommandApdu(request + mac(request.copyOfRange(5, 10)), null)!!
        // The expected hash is the first 8 bytes of SHA-256 over the android id, the stored GUID,
        // the user id, the profile token and the ticket's epochTime 1000, joined by commas. A
        // missing android id counts as empty.
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val guid = app.getSharedPreferences("PREF_NFC", Context.MODE_PRIVATE).getString("PREF_NFC_GUID", "")
        val hash = MessageDigest.getInstance("SHA-256").digest("$androidId,$guid,1,seed-token-ada,1000".toByteArray())
        // 8 hash bytes, 6 ticket text bytes and ticket id 5 as 4 bytes make up the first 18 bytes.
        assertEquals(hex(hash.copyOf(8)) + hex("TICKET".toByteArray()) + "00000005", hex(offer.copyOf(18)))

        val used = int4(5) + int4(7) + int4(70) + int4(700) + int4(1_700_000_000)
        assertEquals("9000", hex(service.processCommandApdu(bytes(0x80, 0xA7, 0x00, 0x00, 0x18) + used + mac(used) + bytes(0), null)!!))
        sql.query("SELECT isActive FROM NfcTickets").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        sql.query("SELECT lineId FROM UsedNfcTickets WHERE ticketId = 5").use { it.moveToFirst(); assertEquals(7, it.getInt(0)) }
        // No active ticket is left for the line: the virtual card data goes instead.
        assertEquals("0A0B" + hex(mac(bytes(0x0A, 0x0B))) + "9001", hex(service.processCommandApdu(request + mac(request.copyOfRange(5, 10)), null)!!))
    }

    @Test
    fun anInvalidCommandOrALoggedOutUserGetsNoPass() {
        val service = startPass()
        assertEquals("911C", hex(service.processCommandApdu(bytes(0x80, 0x01, 0x00, 0x00, 0x00), null)!!))
        app.preferences.saveProfile(null)
        // In the background the pass status becomes a notification.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // With no stored user, even SELECT gets no answer, and the service reports that the user
        // must log in.
        assertNull(service.processCommandApdu(bytes(0x00, 0xA4, 0x04, 0x00, 0x00), null))
        shadowOf(Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Please login for pass", shadowOf(notification).contentText)
    }
}
