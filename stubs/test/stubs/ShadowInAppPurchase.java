// Stand-in for the game engine: the native side of InAppPurchase (onSuccess, onCancel, chkShowMap).
// A Robolectric shadow, named in robolectric.properties, that records and prints what the game receives.
package stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.telsabex.MaouCnt.InAppPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(InAppPurchase.class)
public class ShadowInAppPurchase extends ShadowActivity
{
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static void receive(String call)
    {
        received.add(call);
        System.out.println("game: " + call);
    }

    @Implementation
    protected static void onSuccess(String item_id)
    {
        receive("onSuccess(" + item_id + ")");
    }

    @Implementation
    protected static void onCancel()
    {
        receive("onCancel()");
    }

    @Implementation
    protected static void chkShowMap()
    {
        receive("chkShowMap()");
    }
}
