/*
 * Holds an activity result code and an optional Intent so the result can be stored in a Bundle and
 * rebuilt later through CREATOR. writeToParcel writes the code, then a 0 or 1 presence flag, then
 * the Intent only when the flag is 1. The Parcel constructor reads the same three steps in the
 * same order, so the two must always change together.
 */
package activityresult;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable
{
    public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>()
    {
        @Override
        public ActivityResult createFromParcel(Parcel parcel)
        {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size)
        {
            return new ActivityResult[size];
        }
    };
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent intent, int resultCode) 
    { 
        this.resultCode = resultCode;
        this.data = intent;
    }

    public ActivityResult(Parcel parcel) 
    { 
        this.resultCode = parcel.readInt();
        // The flag decides whether an Intent follows in the parcel; 0 leaves data null and reads
        // nothing more.
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel); 
    }

    @Override
    public final String toString() 
    { 
        final StringBuilder result = new StringBuilder("ActivityResult{resultCode=");
        final int code = this.resultCode;
        // RESULT_OK and RESULT_CANCELED print by name and any other code prints as a number; code
        // 5 with no Intent gives "ActivityResult{resultCode=5, data=null}".
        result.append(code != Activity.RESULT_OK ? code != Activity.RESULT_CANCELED ? String.valueOf(code) : "RESULT_CANCELED" : "RESULT_OK").append(", data=");
        result.append(this.data);
        result.append('}');
        return result.toString();
    }

    @Override
    public final int describeContents() 
    { 
        return 0; 
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) 
    { 
        parcel.writeInt(this.resultCode);
        parcel.writeInt((this.data == null ? 0 : 1));
        if (this.data != null) 
        {
            this.data.writeToParcel(parcel, flags);
        }
    }
}
