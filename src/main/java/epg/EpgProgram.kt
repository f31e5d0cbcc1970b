/*
 * A guide entry for one channel that is written to a Parcel and read back field by field.
 */
package epg

import android.os.Parcel
import android.os.Parcelable
import kotlinx.datetime.Instant

// Parcelable so that it can be kept in a SavedStateHandle: kotlinx.datetime.Instant is not
// Serializable.
data class EpgProgram(val channelId: Long, val title: String, val start: Instant, val end: Instant) : Parcelable {

    override fun describeContents() = 0

    /**
     * createFromParcel must read the fields in this same order. Times are stored as epoch
     * milliseconds, so any finer precision is lost.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(channelId)
        dest.writeString(title)
        dest.writeLong(start.toEpochMilliseconds())
        dest.writeLong(end.toEpochMilliseconds())
    }

    companion object CREATOR : Parcelable.Creator<EpgProgram> {
        /**
         * The title is read with !!, which holds because writeToParcel always writes a non-null
         * title.
         */
        override fun createFromParcel(source: Parcel) = EpgProgram(
            source.readLong(),
            source.readString()!!,
            Instant.fromEpochMilliseconds(source.readLong()),
            Instant.fromEpochMilliseconds(source.readLong())
        )

        override fun newArray(size: Int) = arrayOfNulls<EpgProgram>(size)
    }
}
