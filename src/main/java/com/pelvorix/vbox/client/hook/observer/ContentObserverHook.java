/*
 * Rewrites the arguments of content observer registration and change notification so they point at
 * a stub authority chosen for the current package and user. The class also keeps its own map from
 * each original URI string to the observers registered under it. registerObserver fills that map
 * and notifyObservers reads it to call each observer's onChange reflectively. unregisterObserver
 * removes an observer from the map. Both rewriting methods return null in place of the arguments
 * when UnreadManager has no slot for the package.
 */
package com.pelvorix.vbox.client.hook.observer;

import android.net.Uri;

import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.client.manager.UnreadManager;
import com.pelvorix.vbox.client.stub.StubManifest;
import com.pelvorix.vbox.helper.utils.EsLog;
import com.pelvorix.vbox.os.LocalUserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContentObserverHook {
    /**
     * Keyed by the URI the app passed, not by the rewritten stub URI, so notifyObservers can find
     * observers from its own unrewritten argument.
     */
    private static HashMap<String, List<Object>> observersByUri = new HashMap<String, List<Object>>();

    private static boolean isAllowedUri(String packageName, Uri uri) {
        return true;
    }

    public static Object[] registerObserver(Object[] args) {
        String packageName = VClient.getCurrentPackage();

        // Index 0 of the intercepted argument array holds the URI and index 2 holds the observer
        // object.
        Uri uri = (Uri) args[0];
        Object observerObj = args[2];

        if (isAllowedUri(packageName, uri)) {
            EsLog.e("DM_invoke", "registerContentObserver call");
            int userId = LocalUserHandle.myUserId();
            // findIndex returns -1 when this package and user have no stub slot; the method then
            // returns null instead of the argument array.
            int index = UnreadManager.get().findIndex(packageName, packageName, userId);
            if (index == -1) {
                args = null;
            } else {
                args[0] = Uri.parse("content://" + StubManifest.getStubAuthority(index));
                List<Object> objects = observersByUri.get(uri.toString());
                if (objects == null) {
                    objects = new ArrayList<Object>();
                    observersByUri.put(uri.toString(), objects);
                }
                // Skips an observer already listed under this URI, so one change notifies it only
                // once.
                if (!objects.contains(observerObj)) {
                    objects.add(observerObj);
                }

                EsLog.e("DM_invoke", "before:" + uri + " after:" + args[0]);
            }
        }
        return args;
    }

    public static Object[] notifyObservers(Object[] args) {
        String packageName = VClient.getCurrentPackage();
        Uri uri = (Uri) args[0];
        // Index 2 must hold a Boolean and index 4 an Integer; unboxing throws if either is null or
        // of another type.
        boolean selfChange = (boolean) args[2];
        int flags = (int) args[4];

        if (isAllowedUri(packageName, uri)) {
            EsLog.e("DM_invoke", "notifyChange call");

            int userId = LocalUserHandle.myUserId();
            int index = UnreadManager.get().findIndex(packageName, packageName, userId);
            if (index == -1) {
                args = null;
            } else {
                args[0] = Uri.parse("content://" + StubManifest.getStubAuthority(index));
                List<Object> observerObjArr = observersByUri.get(uri.toString());
                for (int i = 0; observerObjArr != null && i < observerObjArr.size(); i++) {
                    Object observerObj = observerObjArr.get(i);
                    try {
                        // getDeclaredMethod searches only the observer's own class for
                        // onChange(boolean, Uri, int). If the method is not found there, the
                        // NoSuchMethodException is printed and the loop moves on to the next
                        // observer.
                        Method method = observerObj.getClass().getDeclaredMethod("onChange", boolean.class, Uri.class, int.class);
                        method.setAccessible(true);
                        // Observers receive the original URI rather than the stub URI placed in
                        // args[0].
                        method.invoke(observerObj, selfChange, uri, flags);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return args;
    }

    public static void unregisterObserver(Object[] args) {
        EsLog.e("DM_invoke", "unregisterContentObserver call");
        Iterator<Map.Entry<String, List<Object>>> iterator = observersByUri.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Object>> entry = iterator.next();
            // List.remove(Object) returns true only when an element was removed, so the observer
            // is removed from the first URI list that holds it and the search stops there.
            if (entry.getValue().remove(args[0])) {
                break;
            }
        }
    }
}
