/*
 * Holds one lunar feature row and carries it between components as a Parcel. writeToParcel and
 * createFromParcel must keep the same field order, since a Parcel holds no names. Nullable strings
 * and the nullable patronymicLon travel as nulls, while the other strings are asserted non-null
 * when read back.
 */
package app.dravaza.map

import android.os.Parcel
import android.os.Parcelable

/**
 * A named lunar surface feature: one row of moon_placemark, in the column order PlacemarkDaoImpl
 * reads. Latitude, longitude and size (diameter) are in degrees and km; minZoom is the zoom from
 * which the feature is labelled.
 */
class Placemark(
    val id: Int,
    val name: String,
    val searchName: String,
    private val approvalDt: String?,
    val nameOrigin: String,
    private val textTransform: Int,
    val minZoom: Float,
    val size: Float,
    val longitude: Float,
    val latitude: Float,
    val featureType: String,
    private val minLon: Float,
    private val maxLon: Float,
    private val minLat: Float,
    private val maxLat: Float,
    private val link: String?,
    private val patronymicLon: Float?
) : Parcelable {

    /** The feature type code decides which PlacemarkFilter category the feature falls in. */
    fun category(): String = featureType

    /** A tap this close (km) hits the feature: its radius. */
    fun threshold(): Float = size / 2

    /**
     * No file descriptors are written, so the flags are 0.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(searchName)
        // writeString accepts null, and createFromParcel reads this field without !!, so a missing
        // approval date stays null.
        dest.writeString(approvalDt)
        dest.writeString(nameOrigin)
        dest.writeInt(textTransform)
        dest.writeFloat(minZoom)
        dest.writeFloat(size)
        dest.writeFloat(longitude)
        dest.writeFloat(latitude)
        dest.writeString(featureType)
        dest.writeFloat(minLon)
        dest.writeFloat(maxLon)
        dest.writeFloat(minLat)
        dest.writeFloat(maxLat)
        dest.writeString(link)
        // writeValue writes a type tag before the value, so a null Float survives; a plain
        // writeFloat could not carry null.
        dest.writeValue(patronymicLon)
    }

    companion object CREATOR : Parcelable.Creator<Placemark> {
        /**
         * Reads in exactly the order written; the !! on non-null fields throws if a parcel carries
         * null there.
         */
        override fun createFromParcel(source: Parcel): Placemark = Placemark(
            source.readInt(), source.readString()!!, source.readString()!!, source.readString(),
            source.readString()!!, source.readInt(), source.readFloat(), source.readFloat(),
            source.readFloat(), source.readFloat(), source.readString()!!, source.readFloat(),
            source.readFloat(), source.readFloat(), source.readFloat(), source.readString(),
            source.readValue(Float::class.java.classLoader) as Float?)

        /**
         * Filled with nulls; the framework fills in the entries.
         */
        override fun newArray(size: Int): Array<Placemark?> = arrayOfNulls(size)
    }
}
