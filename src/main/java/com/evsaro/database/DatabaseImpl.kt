/*
 * Declares the Room database of the virtual card with two DAOs. VirtualCardDao reads and updates
 * the single card row, its pass tokens and its transactions; tokens are read lowest sequenceNo
 * first and deleted by sequenceNo. NfcTicketDao pairs an annotated query with a hand-built
 * insertion adapter and shared statement on the same database. The schema is version 1 and is not
 * exported.
 */
package com.evsaro.database

import androidx.room.Dao
import androidx.room.Database
import androidx.room.EntityInsertionAdapter
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.evsaro.virtualcard.models.VirtualCard
import unnamed.NfcBusLineDetail
import unnamed.NfcTicket
import unnamed.UsedNfcTicket
import unnamed.VirtualCardToken
import unnamed.VirtualCardTransaction

/** The virtual card database: the card, its one-use pass tokens, its transactions and the NFC tickets. */
@Database(
    entities = [VirtualCard::class, VirtualCardToken::class, VirtualCardTransaction::class,
        NfcTicket::class, NfcBusLineDetail::class, UsedNfcTicket::class],
    version = 1,
    exportSchema = false
)
abstract class DatabaseImpl : RoomDatabase() {
    abstract fun virtualCardDao(): VirtualCardDao

    abstract fun nfcTicketDao(): NfcTicketDao
}

@Dao
interface VirtualCardDao {
    /**
     * With no ORDER BY, LIMIT 1 takes any row; with the one card row that is the card, and the
     * result is null on an empty table.
     */
    @Query("SELECT * FROM VirtualCard LIMIT 1")
    fun getVirtualCard(): VirtualCard?

    @Query("SELECT * FROM VirtualCardToken ORDER BY sequenceNo LIMIT 1")
    fun getVirtualCardToken(): VirtualCardToken?

    @Query("DELETE FROM VirtualCardToken WHERE sequenceNo = :sequenceNo")
    fun deleteVirtualCardToken(sequenceNo: Int)

    /**
     * Returns the row with the highest id, or null when there are none.
     */
    @Query("SELECT * FROM VirtualCardTransaction ORDER BY id DESC LIMIT 1")
    fun getLastTransaction(): VirtualCardTransaction?

    @Query("UPDATE VirtualCard SET balance = :balance, cardCounter = :cardCounter, transactionCounter = :transactionCounter WHERE id = :id")
    fun updateVirtualCard(id: Int, balance: Double, cardCounter: Int, transactionCounter: Int)

    /**
     * There is no WHERE clause, so every card row gets the number; with one row, that is the card.
     */
    @Query("UPDATE VirtualCard SET cardNumber = :cardNumber")
    fun updateVirtualCardNumber(cardNumber: Int)

    /**
     * REPLACE deletes any row with the same primary key before writing, so a new card with id 0
     * overwrites the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(card: VirtualCard)

    /**
     * This uses the default ABORT strategy: a primary-key clash throws SQLiteConstraintException.
     */
    @Insert
    fun insertTransaction(transaction: VirtualCardTransaction)

    @Query("UPDATE VirtualCard SET visaAmount = :visaAmount, commissionAmount = :commissionAmount, tcIdentityNo = :tcIdentityNo WHERE id = :id")
    fun updateVisaAmount(id: Int, visaAmount: Double, commissionAmount: Int, tcIdentityNo: Long)
}

/**
 * The NFC tickets. The pass service runs its own queries on db, so the used-ticket insert and the
 * ticket status update are written out as Room's generated code holds them.
 */
@Dao
abstract class NfcTicketDao(val db: RoomDatabase) {
    val insertionAdapter = object : EntityInsertionAdapter<UsedNfcTicket>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO UsedNfcTickets (ticketId, lineId, vehicleId, validatorId, passTime, sentDate, usedDate) VALUES (?, ?, ?, ?, ?, ?, ?)"

        override fun bind(statement: SupportSQLiteStatement, entity: UsedNfcTicket) {
            // bind fills the placeholders by 1-based index, in the column order of createQuery;
            // INSERT OR REPLACE overwrites a used ticket with the same key.
            statement.bindLong(1, entity.ticketId.toLong())
            statement.bindLong(2, entity.lineId.toLong())
            statement.bindLong(3, entity.vehicleId.toLong())
            statement.bindLong(4, entity.validatorId.toLong())
            statement.bindLong(5, entity.passTime.toLong())
            statement.bindLong(6, entity.sentDate)
            statement.bindLong(7, entity.usedDate)
        }
    }

    /** Binds isActive, then the ticket id. */
    val updateTicketStatusStatement = object : SharedSQLiteStatement(db) {
        // Used the SharedSQLiteStatement way: acquire, bind isActive at 1 and the id at 2,
        // executeUpdateDelete, then release so the cached statement is free again.
        override fun createQuery() = "UPDATE NfcTickets SET isActive = ? WHERE id = ?"
    }

    /**
     * Room generates the body; it returns an empty list when the table has no rows.
     */
    @Query("SELECT * FROM NfcTickets")
    abstract fun getAllTickets(): List<NfcTicket>
}
