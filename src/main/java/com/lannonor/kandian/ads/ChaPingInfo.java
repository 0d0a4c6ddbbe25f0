/*
 * Copies itself field by field through a Parcel, and CREATOR rebuilds instances from that data;
 * the two Pangle ad objects are not written, so a copy rebuilt this way has them null.
 */
package com.lannonor.kandian.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

/**
 * A loaded interstitial: a Pangle ad, or an API ad shown by InterstitialAdActivity. Only the API
 * ad's fields travel in the Parcel; the SDK objects stay in the process that loaded them.
 */
public class ChaPingInfo implements Parcelable {
    public String platfrom;
    public TTInteractionAd ttInteractionAd;
    public TTNativeExpressAd ttNativeExpressAd;
    public ApiAdInfo apiAdInfo;
    public String iconUrl;
    public String imageUrl;
    public String title;
    public String content;
    public boolean isDownload;

    public ChaPingInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: platfrom, apiAdInfo, four strings, then
     * the flag; a mismatch shifts every later field.
     */
    protected ChaPingInfo(Parcel in) {
        platfrom = in.readString();
        apiAdInfo = (ApiAdInfo) in.readSerializable();
        iconUrl = in.readString();
        imageUrl = in.readString();
        title = in.readString();
        content = in.readString();
        // The flag travels as one byte: 1 for true, 0 for false.
        isDownload = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(platfrom);
        // ApiAdInfo is Serializable, so it is written whole, tracking maps included.
        dest.writeSerializable(apiAdInfo);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte((byte) (isDownload ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 because nothing written is a file descriptor.
        return 0;
    }

    public static final Creator<ChaPingInfo> CREATOR = new Creator<ChaPingInfo>() {
        @Override
        public ChaPingInfo createFromParcel(Parcel in) {
            return new ChaPingInfo(in);
        }

        @Override
        public ChaPingInfo[] newArray(int size) {
            return new ChaPingInfo[size];
        }
    };
}
