/*
 * Holds one visa charge record that Gson fills from JSON with Turkish keys mapped onto these
 * English-named properties, and that can be passed through an Android Parcel. The companion
 * CREATOR rebuilds an instance by reading values in exactly the order writeToParcel writes them:
 * three strings, three doubles, then one more string.
 */
package com.evsaro.baseapp.data.models.visa

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VisaDetails(
    @SerializedName("tcKimlikNo")
    @Expose
    val tcKimlikNo: String,
    @SerializedName("kartNo")
    @Expose
    val cardNo: String,
    @SerializedName("kurum")
    @Expose
    val institution: String,
    @SerializedName("vizeUcreti")
    @Expose
    val visaAmount: Double,
    @SerializedName("vizeKomisyonUcreti")
    @Expose
    val commissionAmount: Double,
    @SerializedName("toplamVizelemeUcreti")
    @Expose
    val totalAmount: Double,
    @SerializedName("vizeBaslangicTarihi")
    @Expose
    val visaStartDate: String,
) : Parcelable
{
    // Reads must mirror the write order in writeToParcel; swapping two lines on either side
    // silently moves values into the wrong properties instead of failing.
    companion object CREATOR : Parcelable.Creator<VisaDetails> {
        override fun createFromParcel(parcel: Parcel): VisaDetails {
            return VisaDetails(
                tcKimlikNo = parcel.readString().orEmpty(),
                cardNo = parcel.readString().orEmpty(),
                institution = parcel.readString().orEmpty(),
                visaAmount = parcel.readDouble(),
                commissionAmount = parcel.readDouble(),
                totalAmount = parcel.readDouble(),
                visaStartDate = parcel.readString().orEmpty(),
            )
        }

        override fun newArray(size: Int): Array<VisaDetails?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(tcKimlikNo)
            writeString(cardNo)
            writeString(institution)
            writeDouble(visaAmount)
            writeDouble(commissionAmount)
            writeDouble(totalAmount)
            writeString(visaStartDate)
        }
    }

    // No file descriptors are written, so no content flags are reported.
    override fun describeContents() = 0
}
