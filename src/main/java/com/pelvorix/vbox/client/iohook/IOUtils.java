/*
 * Forms the Java side of a native hook layer for file paths, dex loading, media-device setup,
 * signals and uids. The class loads the native library that matches the CPU and wraps native calls
 * with small Java helpers. startDexOverride and initMMHooks find platform methods by reflection
 * and describe them, as a JNI descriptor or as parameter counts and String-parameter bitmasks.
 * They then pass those Method objects to the native hooks. onGetCallingUid and onKillProcess
 * answer from the virtual user manager's view of other processes. If the library failed to load,
 * the load error is swallowed and every native method here throws UnsatisfiedLinkError.
 */
package com.pelvorix.vbox.client.iohook;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.TypedValue;

import com.pelvorix.vbox.client.NativeEngine;
import com.pelvorix.vbox.client.taskdesc.ProcessManager;
import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.client.manager.UnreadManager;
import com.pelvorix.vbox.helper.utils.PlatformUtils;
import com.pelvorix.vbox.os.EsEnvironment;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IOUtils {
    public static final String HOST_ROOT_PATH = "vbox";
    public static final String HOST_INSTALL_PATH = "app";
    public static final String HOST_DEX_PATH = "dex";
    public static final String HOST_LIBRARY_PATH = "lib";
    public static final String HOST_SETTINGS = ".dasettings";

    public static final String HOST_RUBBISH_PATH = ".vbox_tmp";

    public static final String OAT_FILE_NAME = "oatdex.zip";
    public static final String OAT_ODEX_FILE_NAME = "oatdex.odex";
    public static final String INSTALL_LIB_NAME = "lib";
    public static final String INSTALL_SIGNATRUE_DIR_NAME = ".signatrue";
    public static final String INSTALL_APK_FILE_NAME = "base-1.apk";
    public static final String INSTALL_TEMP_SUBPATH = ".installtmp";
    public static final String PACKAGE_INSTALLER_DIR = ".session_dir";
    public static final String SP_LAUNCHAPPS = "SP_LAUNCHAPPS";

    /**
     * Holds the standard shared-storage folder names plus Android/obb; the documents folder is
     * added only from API 19.
     */
    private static final Set<String> publicDirectories;

    private static boolean nativeRedirected = false;

    /**
     * Single-bit values that can be OR-ed together. buildNativeHookFlags sets the compatibility
     * bits, so an enterprise APK alone gives 0x4.
     */
    public static final int FLAG_SKIP_EXECVE = 0x1;
    public static final int FLAG_NO_PRELOAD = 0x2;
    public static final int FLAG_BANGCLE_COMPATIBILITY = 0x4;
    public static final int FLAG_UCBROWSER_COMPATIBILITY = 0x8;
    public static final int FLAG_QQREADER_COMPATIBILITY = 0x10;
    public static final int FLAG_FROM_HIPS = 0x20;
    public static final int FLAG_FATEGO_COMPATIBILITY = 0x40;

    static {
        // Only ARM, and an ABI reported exactly as x86, get a library name; on any other ABI
        // nothing is loaded.
        String libname = null;
        if (PlatformUtils.isArm()) {
            libname = "esnative";
        } else if ("x86".equals(PlatformUtils.getCpuAbi())) {
            libname = "esnative86";
        }

        if (libname != null) {
            try {
                // An UnsatisfiedLinkError is ignored, so a missing library shows up only when a
                // native method is first called.
                System.loadLibrary(libname);
            } catch (UnsatisfiedLinkError e) {
            }
        }

        publicDirectories = new HashSet<String>();
        publicDirectories.add(Environment.DIRECTORY_PODCASTS);
        publicDirectories.add(Environment.DIRECTORY_RINGTONES);
        publicDirectories.add(Environment.DIRECTORY_ALARMS);
        publicDirectories.add(Environment.DIRECTORY_NOTIFICATIONS);
        publicDirectories.add(Environment.DIRECTORY_PICTURES);
        publicDirectories.add(Environment.DIRECTORY_MOVIES);
        publicDirectories.add(Environment.DIRECTORY_DOWNLOADS);
        publicDirectories.add(Environment.DIRECTORY_DCIM);
        publicDirectories.add("Android/obb");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            publicDirectories.add(Environment.DIRECTORY_DOCUMENTS);
        }
    }

    /**
     * Collects the APK path and odex directory of every override entry not marked dependSystem. It
     * then finds DexFile's native open method and hands the three string arrays to
     * nativeDexFileHook, together with the APK count.
     */
    public static void startDexOverride(String rawPackageName, String customerPath) {
        List<String> apkArr = new ArrayList<String>();
        List<String> filePathArr = new ArrayList<String>();
        List<String> optPathArr = new ArrayList<String>();

        for (EsInstalledApkInfo info : NativeEngine.sDexOverrideMap.values()) {
            if (info.dependSystem) {
                continue;
            }

            String apkPath = null;
            // Below API 21, an APK under /data/user/0/ is given as base.apk under the host's vbox
            // data directory for the current package, instead of its recorded path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && info.apkPath.startsWith("/data/user/0/")) {
                apkPath = "/data/data/" + ProcessManager.get().getHostPackageName()
                        + "/vbox/data/app/" + VClient.get().getPackageName() + "/base.apk";
            }

            if (apkPath != null) {
                apkArr.add(apkPath);
                filePathArr.add(apkPath);
            } else {
                apkArr.add(info.apkPath);
                filePathArr.add(info.apkPath);
            }

            // When getCanonicalPath throws, the stack trace is printed and that APK gets no odex
            // entry.
            try {
                optPathArr.add(EsEnvironment.getOdexDir(info.packageName).getCanonicalPath());
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }

        try {
            // API 19 and later look for openDexFileNative; earlier levels look for openDexFile.
            String funcName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "openDexFileNative" : "openDexFile";
            Method method;
            // Above API 23, the first declared method whose toString contains the name is taken,
            // regardless of parameters. If nothing matches, method stays null and the following
            // call throws into the catch below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                method = null;
                Method[] methods = DexFile.class.getDeclaredMethods();
                for (Method m : methods) {
                    if (null != m.toString() && m.toString().contains(funcName)) {
                        method = m;
                        break;
                    }
                }
            } else {
                method = DexFile.class.getDeclaredMethod(funcName, String.class, String.class, int.class);
            }
            method.setAccessible(true);
            // Only a native method is hooked. It is passed with its JNI descriptor, which for a
            // method taking (String, String, int) and returning Object is
            // (Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/Object;.
            if ((method.getModifiers() & Modifier.NATIVE) != 0) {
                String signature = buildMethodSignature(method);
                nativeDexFileHook(Build.VERSION.SDK_INT, DexFile.class, funcName, signature, method, apkArr.size(),
                        apkArr.toArray(new String[apkArr.size()]), filePathArr.toArray(new String[filePathArr.size()]),
                        optPathArr.toArray(new String[optPathArr.size()]));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made to end in a slash before the native call, so /a/b and /c become /a/b/
     * and /c/. Any Throwable from the native side, including a missing library, is ignored.
     */
    public static void redirectDirectory(String sourcePath, String destPath) {
        if (!sourcePath.endsWith("/")) {
            sourcePath = sourcePath + "/";
        }

        if (!destPath.endsWith("/")) {
            destPath = destPath + "/";
        }

        try {
            nativeIORedirect(sourcePath, destPath);
        } catch (Throwable e) {
            // ignore
        }
    }

    public static native void nativeIORedirect(String sourcePath, String destPath);

    public static native void nativeIOStartRelocate(String path, int flags, int apiLevel, String packageName);

    /**
     * whitelist, don't check permission
     */
    public static native void nativeIOWhitelist(String prefix);

    /**
     * forbid , return permission denied
     */
    public static native void nativeIOForbid(String prefix);

    public static void setNativeServerPid(String nativeServerName, int pid) {
        nativeSetWhitePid(nativeServerName, pid);
    }

    private static native void nativeSetWhitePid(String nativeServerName, int pid);

    /**
     * Removes duplicate uids through a HashSet, so [1000, 1000, 10001] yields two entries. The
     * result follows the set's iteration order rather than the native order.
     */
    public static int[] getRunningUids() {
        int[] uids = nativeGetRunningUids();
        Set<Integer> uidSet = new HashSet<Integer>();

        for (int uid : uids) {
            uidSet.add(uid);
        }

        int[] results = new int[uidSet.size()];
        int k = 0;
        Iterator<Integer> iter = uidSet.iterator();
        while (iter.hasNext()) {
            results[k] = iter.next();
            k++;
        }
        return results;
    }

    public static String redirectMediaPath(String in) {
        // Always asks the native resolver for a redirect with readonly set to false.
        return nativeRedirectMediaPath(in, false);
    }

    public static String resolvePath(String path) {
        return nativeResolvePath(path);
    }

    public static native String nativeRedirectMediaPath(String path, boolean readonly);

    public static native String nativeResolvePath(String path);

    public static native int[] nativeGetRunningUids();

    public static native void nativeRmDir(String targetPath);

    public static native void nativeChmod(String targetPath, int mode);

    public static native void nativeSymbolicLink(String relPath, String targetPath);

    public static native void nativeStartAssetsControl(Method open, Method openFd, Method close, Method closeFd, Method getLength, Method getDeclaredLength, Method getFileDescriptor, Method getStartOffset, Method createFromChild, Method getGroup, Method flatternIntsArray);

    public static native void nativeTryToHookLibrary(int api, String packageName);

    public static native void scanDir(IScanObserver observer, String dir);

    public static native void nativeCamHook(String targetPackageName, String picName, Method openVideoOld, int argcMethodOld, int targetMethodOld, Method openVideo, int apiLevel, int targetMethod, Method writeCal, int argcCal, int targetCal);

    public static native void nativeDexFileHook(int apiLevel, Class dexClass, String methodName, String methodInfo, Method method, int counts, String[] apkPaths, String[] filePaths, String[] optimizedPath);

    public static native int waitForDebugger(int timeout);

    public static int onFileOpened(int fd, String path, String[] args) {
        return 0;
    }

    public static void onTypedValueGeted(TypedValue value) {
    }

    public static void onTypedArrayGeted(int[] values) {
    }

    public static native void killOrphans(boolean kill);

    /**
     * Starts at 0 and ORs in one bit per matching condition. Package names are compared without
     * regard to case, and two of the package checks also need API 24 or API 23 respectively.
     * apkPath is not read.
     */
    public static int buildNativeHookFlags(String packageName, boolean enterprise, String apkPath) {
        int hookFlags = 0;

        if (enterprise) {
            hookFlags |= FLAG_BANGCLE_COMPATIBILITY;
        }

        boolean isUCbrowser = "com.UCMobile.intl".equalsIgnoreCase(packageName);
        if (isUCbrowser && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            hookFlags |= FLAG_UCBROWSER_COMPATIBILITY;
        }

        boolean isQQReader = "com.qq.reader".equalsIgnoreCase(packageName);
        if (isQQReader && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            hookFlags |= FLAG_QQREADER_COMPATIBILITY;
        }

        boolean isFateGo = "com.aniplex.fategrandorder".equalsIgnoreCase(packageName);
        if (isFateGo) {
            hookFlags |= FLAG_FATEGO_COMPATIBILITY;
        }

        return hookFlags;
    }

    public static native void startForgeUid(int hostUid, Method setUid);

    public static native void startNormalizeUid(int hostUid, Method setUid);

    // Sets bit i for every parameter i of the given type.
    private static int buildParamBitmask(Class<?>[] argclazz, Class<?> paramClazz) {
        int result = 0;

        for (int i = 0; i < argclazz.length; i++) {
            if (argclazz[i] == paramClazz) {
                // Each index adds a distinct power of two, so + behaves like OR: parameters
                // (String, int, String) checked for String give 1 + 4 = 5.
                result += (1 << i);
            }
        }

        return result;
    }

    public static native void startNativeCrashHandler();

    public static native int nativeStartCrashCollect(String[] paths);

    /**
     * Maps user 0's device-encrypted data directory for the host package to
     * IOPaths.getDeDataPath(0, package). It calls nativeIORedirect directly, so
     * redirectDirectory's slash normalization and exception swallowing do not apply here.
     */
    public static void redirectNougatDePath(Context context) {
        IOUtils.nativeIORedirect(String.format("/data/user_de/0/%s/", context.getApplicationInfo().packageName),
                IOPaths.getDeDataPath(0, context.getApplicationInfo().packageName));
    }

    /**
     * Looks up three native platform methods that take a String and records each one's parameter
     * count and String-parameter bitmask. If findMethodWithParam returns null, getParameterTypes
     * throws into the empty catch, which leaves that method's count and mask at 0. nativeCamHook
     * runs only if at least one method is passed non-null.
     */
    public static void initMMHooks(String apkpath) {
        int methodMediaRecorder = 0;
        int argMediaRecorder = 0;
        Method mediaRecorderMethod = null;

        try {
            mediaRecorderMethod = findMethodWithParam(MediaRecorder.class, "native_setup", String.class);
            Class<?>[] argTypes = mediaRecorderMethod.getParameterTypes();
            argMediaRecorder = argTypes.length;
            methodMediaRecorder = buildParamBitmask(argTypes, String.class);
        } catch (Exception e1) {

        }

        int methodCamera = 0;
        int argCamera = 0;
        Method cameraMethod = null;
        try {
            cameraMethod = findMethodWithParam(Camera.class, "native_setup", String.class);

            Class<?>[] argTypes = cameraMethod.getParameterTypes();
            argCamera = argTypes.length;
            methodCamera = buildParamBitmask(argTypes, String.class);
        } catch (Exception e1) {
        }

        int methodAudio = 0;
        int argAudio = 0;
        Method audioMethod = null;
        try {
            Method audioRecord = findMethodWithParam(AudioRecord.class, "native_check_permission", String.class);

            Class<?>[] argTypes = audioRecord.getParameterTypes();
            argAudio = argTypes.length;
            methodAudio = buildParamBitmask(argTypes, String.class);

            // The audio method is passed only when it takes exactly one parameter. Otherwise null
            // is passed, but its count and mask are still sent.
            if (argAudio == 1) {
                audioMethod = audioRecord;
            }
        } catch (Exception e) {
        }

        if (mediaRecorderMethod != null || cameraMethod != null || audioMethod != null) {
            nativeCamHook(ProcessManager.get().getHostPackageName(), apkpath,
                    mediaRecorderMethod, argMediaRecorder, methodMediaRecorder,
                    cameraMethod, argCamera, methodCamera,
                    audioMethod, argAudio, methodAudio);
        }
    }

    /**
     * Returns the first declared native method with this name that has a parameter of exactly this
     * class, or null. Reflection gives no fixed order for declared methods, so with several
     * matches any one may be chosen.
     */
    private static Method findMethodWithParam(Class<?> clazz, String methodName, Class<?> paramsClazz) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (!TextUtils.equals(methodName, method.getName()) || (method.getModifiers() & Modifier.NATIVE) == 0) {
                continue;
            }

            Class<?>[] params = method.getParameterTypes();
            for (Class<?> pp : params) {
                if (pp == paramsClazz) {
                    return method;
                }
            }
        }

        return null;
    }

    public static boolean hasBangcleEnterprise(String dexDir) {
        // The check rests only on a file named libDexHelper.so existing directly in the given
        // directory.
        File libDexHelperSo = new File(dexDir, "libDexHelper.so");
        return libDexHelperSo.exists();
    }

    /**
     * Builds a JNI-style descriptor: the parameter descriptors inside parentheses, then the return
     * descriptor. A null method gives null.
     */
    private static String buildMethodSignature(Method method) {
        if (method == null) {
            return null;
        }

        Class<?>[] parameterTypes = method.getParameterTypes();
        StringBuffer signature = new StringBuffer();
        signature.append('(');

        for (int i = 0; i < parameterTypes.length; i++) {
            appendTypeDescriptor(signature, parameterTypes[i]);
        }

        signature.append(')');
        appendTypeDescriptor(signature, method.getReturnType());

        return signature.toString();
    }

    private static void appendTypeDescriptor(StringBuffer signature,
                                             Class<?> klass) {
        // Every primitive other than long is listed above, so the final else can only be long and
        // gets J.
        if (klass.isPrimitive()) {
            char ch;
            if (klass == int.class) {
                ch = 'I';
            } else if (klass == void.class) {
                ch = 'V';
            } else if (klass == boolean.class) {
                ch = 'Z';
            } else if (klass == byte.class) {
                ch = 'B';
            } else if (klass == char.class) {
                ch = 'C';
            } else if (klass == short.class) {
                ch = 'S';
            } else if (klass == double.class) {
                ch = 'D';
            } else if (klass == float.class) {
                ch = 'F';
            } else {
                ch = 'J';
            }
            signature.append(ch);
            return;
        } else if (klass.isArray()) {
            // Each array dimension adds one [ through recursion, so String[][] becomes
            // [[Ljava/lang/String;.
            signature.append('[');
            appendTypeDescriptor(signature, klass.getComponentType());
        } else {
            final String name = klass.getName();
            final int nameLen = name.length();
            // Class names keep their $ for nested classes and swap dots for slashes, so
            // java.util.Map$Entry becomes Ljava/util/Map$Entry;.
            signature.append('L');
            for (int i = 0; i < nameLen; i++) {
                char ch = name.charAt(i);
                if (ch == '.') {
                    ch = '/';
                }
                signature.append(ch);
            }
            signature.append(';');
        }
    }

    public static native long getFsDeviceId(String target);

    public static boolean isNativeRedirected() {
        return nativeRedirected;
    }

    public static int onAssetsLoaded(int cookie) {
        return 0;
    }

    public static void onProcessKilled(int pid, int sig) {
        // Prints a stack trace only when the signal targets this process; sig is not read.
        if (pid == Process.myPid()) {
            new Exception().printStackTrace();
        }
    }

    /**
     * Returns this process's uid unless another process is calling through Binder. In that case
     * the packages UnreadManager maps to that pid are checked by the caller validator. An allowed
     * caller also becomes the calling package, using the first listed package. A rejected caller
     * gets the fixed uid 80008.
     */
    public static int onGetCallingUid() {
        int uid = Process.myUid();
        int callingPid = Binder.getCallingPid();
        // Outside a Binder transaction, getCallingPid returns this process's own pid, so local
        // calls keep the own uid.
        if (callingPid != Process.myPid()) {
            List<String> packages = UnreadManager.get().getPackagesForPid(callingPid);
            if (VClient.get().getCallerValidator().isAllowed(packages)) {
                if (packages != null && packages.size() > 0) {
                    VClient.get().setCallingPackage(packages.get(0));
                }
            } else {
                uid = 80008;
            }
        }
        return uid;
    }

    public static int onKillProcess(int pid, int sig) {
        if (pid != Process.myPid()) {
            // Returns 0 when checkKill gives KILL_OTHER_APP or KILL_NOT_VIRTUAL. Every other result,
            // and a signal to this process itself, returns 1.
            int result = UnreadManager.get().checkKill(Process.myPid(), pid);
            switch (result) {
                case UnreadManager.KILL_OTHER_APP:
                    return 0;
                case UnreadManager.KILL_NOT_VIRTUAL:
                    return 0;
            }
        }

        return 1;
    }

    public static native int nativeSendSignal(int pid, int sig);

    public static native int nativeHookSendSignalsMethods(boolean emulatedDevice);
}
