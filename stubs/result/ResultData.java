/* Stand-in for AndroidX's ActivityResult: a result code and its intent. */
package result;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultData implements Parcelable {
    public final Intent intent;
    public final int resultCode;

    public ResultData(Intent intent, int resultCode) {
        this.intent = intent;
        this.resultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ActivityResult instead writes a null flag, then Intent.writeToParcel.
        dest.writeInt(resultCode);
        dest.writeParcelable(intent, flags);
    }
}
