/*
 * Starts a realtime native ad load and reports the results of a third-party ad fetch to the
 * discovery SDK. loadAds keeps the requests and the NativeAdList in protected fields, and the
 * given listener receives the load results.
 */
package braneNex;

import android.util.Log;

import com.tencent.qqpim.discovery.AdDisplayModel;
import com.tencent.qqpim.discovery.AdListener;
import com.tencent.qqpim.discovery.AdRequestData;
import com.tencent.qqpim.discovery.DiscoverySdk;
import com.tencent.qqpim.discovery.NativeAdList;
import com.tencent.qqpim.discovery.internal.protocol.GDTSDKReportItem;

import java.util.List;

public class BaseAdLoader {
    protected AdDisplayModel model;

    protected NativeAdList nativeAdList;

    protected List<AdRequestData> adRequests;

    protected void loadAds(List<AdRequestData> requests, AdListener listener) {
        // A null or empty list returns early, so the previous adRequests and nativeAdList stay in
        // place.
        if (requests == null || requests.size() == 0)
            return;
        adRequests = requests;
        Log.d("sharkImplLog", requests.get(0).toString());
        nativeAdList = new NativeAdList(requests);
        nativeAdList.setAdListener(listener);
        nativeAdList.loadRealtimeAd();
    }

    protected void reportGdtResult(int result, boolean suc, String msg, String pid, String appid, double ecpm, int index) {
        GDTSDKReportItem item = new GDTSDKReportItem();
        // The timestamp is in whole seconds.
        item.adPullTimestamp = System.currentTimeMillis() / 1000;
        item.gdtPositionId = pid;
        // The index is sent as its decimal string.
        item.positionId = index + "";
        item.appId = appid;
        item.reportState = result;
        item.isSuccess = suc;
        item.errMsg = msg;
        // ecpm is divided by 100 before it is reported, so 250 becomes 2.5.
        item.ecpm = ecpm / 100;
        DiscoverySdk.getInstance().reportGDTSDK(item);
    }
}
