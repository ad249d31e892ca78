/*
 * cssystemutil: the native methods of com.zentaria.systemutils.SystemUtil.
 *
 * Compiled against the header that javac -h writes for SystemUtil. Linux reads /proc, /sys,
 * sysconf and the process environment; the Windows part (_WIN32) calls the Win32 API. Sizes are
 * in MB. Where a platform has no such thing the method answers null, -1 or false.
 */
#ifndef _WIN32
#define _GNU_SOURCE
#endif

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#ifdef _WIN32
#define COBJMACROS
#include <windows.h>
#include <psapi.h>
#include <shlobj.h>
#include <shobjidl.h>
#include <shlwapi.h>
#include <objidl.h>
#include <restartmanager.h>
#else
#include <dirent.h>
#include <dlfcn.h>
#include <link.h>
#include <limits.h>
#include <unistd.h>
#include <sys/utsname.h>
#endif

#include "com_zentaria_systemutils_SystemUtil.h"

#define SU(name) JNICALL Java_com_zentaria_systemutils_SystemUtil_##name

/* The value of a static field of SystemUtil: the CUDA library list and versions. */
static char *staticString(JNIEnv *env, jclass cls, const char *field)
{
    jfieldID id = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
    jstring value = id ? (jstring) (*env)->GetStaticObjectField(env, cls, id) : NULL;
    const char *chars;
    char *copy;
    if (value == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static int staticInt(JNIEnv *env, jclass cls, const char *field)
{
    jfieldID id = (*env)->GetStaticFieldID(env, cls, field, "I");
    return id ? (*env)->GetStaticIntField(env, cls, id) : 0;
}

/* ------------------------------------------------------------------------------------------ */
/* CUDA: the same rules on both platforms, the libraries opened the platform's way.          */

enum { CUDA_WORKING, CUDA_NO_TOOLKIT, CUDA_NO_DEVICE, CUDA_ALL_DEVICES_PROHIBITED,
       CUDA_INSUFFICIENT_DRIVER, CUDA_INCOMPATIBLE_RUNTIME, CUDA_MINOR_VERSION_MISMATCH,
       CUDA_INSUFFICIENT_COMPUTE_CAPABILITY, CUDA_MISSING_DEPENDENCIES, CUDA_INTERNAL_ERROR };

#define CUDA_MIN_COMPUTE_MAJOR 5        /* the oldest architecture that CUDA 12 builds for */
#define CUDA_ERROR_INSUFFICIENT_DRIVER 35
#define CUDA_ERROR_NO_DEVICE 100
#define CUDA_ATTR_COMPUTE_MODE 20
#define CUDA_ATTR_COMPUTE_MAJOR 75
#define CUDA_COMPUTE_MODE_PROHIBITED 2

typedef int (*cudaIntFn)(int *);
typedef int (*cudaAttrFn)(int *, int, int);

#ifdef _WIN32
#define CUDA_LIBRARIES "CUDAdependenciesWindows"
static void *libOpen(const char *name) { return (void *) LoadLibraryA(name); }
static void *libSymbol(void *lib, const char *name) { return (void *) GetProcAddress((HMODULE) lib, name); }
static void libClose(void *lib) { FreeLibrary((HMODULE) lib); }
static void libPath(void *lib, char *path, size_t size)
{
    if (GetModuleFileNameA((HMODULE) lib, path, (DWORD) size) == 0) {
        path[0] = '\0';
    }
}
#else
#define CUDA_LIBRARIES "CUDAdependenciesLinux"
static void *libOpen(const char *name) { return dlopen(name, RTLD_NOW | RTLD_LOCAL); }
static void *libSymbol(void *lib, const char *name) { return dlsym(lib, name); }
static void libClose(void *lib) { dlclose(lib); }
static void libPath(void *lib, char *path, size_t size)
{
    struct link_map *map = NULL;
    path[0] = '\0';
    if (dlinfo(lib, RTLD_DI_LINKMAP, &map) == 0 && map != NULL && map->l_name != NULL) {
        snprintf(path, size, "%s", map->l_name);
    }
}
#endif

/* Checks the runtime that the libraries bring: versions, driver, devices. */
static int cudaRuntimeStatus(JNIEnv *env, jclass cls, void *cudart)
{
    cudaIntFn runtimeVersion = (cudaIntFn) libSymbol(cudart, "cudaRuntimeGetVersion");
    cudaIntFn driverVersion = (cudaIntFn) libSymbol(cudart, "cudaDriverGetVersion");
    cudaIntFn deviceCount = (cudaIntFn) libSymbol(cudart, "cudaGetDeviceCount");
    cudaAttrFn attribute = (cudaAttrFn) libSymbol(cudart, "cudaDeviceGetAttribute");
    int runtime = 0, driver = 0, count = 0, device, allowed = 0, capable = 0, error;

    if (!runtimeVersion || !driverVersion || !deviceCount || !attribute
            || runtimeVersion(&runtime) != 0) {
        return CUDA_INTERNAL_ERROR;
    }
    if (runtime / 1000 != staticInt(env, cls, "CUDAversionMajor")) {
        return CUDA_INCOMPATIBLE_RUNTIME;
    }
    if ((runtime % 1000) / 10 < staticInt(env, cls, "CUDAversionMinor")) {
        return CUDA_MINOR_VERSION_MISMATCH;
    }
    if (driverVersion(&driver) != 0 || driver < runtime) {
        return CUDA_INSUFFICIENT_DRIVER;
    }
    error = deviceCount(&count);
    if (error == CUDA_ERROR_INSUFFICIENT_DRIVER) {
        return CUDA_INSUFFICIENT_DRIVER;
    }
    if (error == CUDA_ERROR_NO_DEVICE || (error == 0 && count == 0)) {
        return CUDA_NO_DEVICE;
    }
    if (error != 0) {
        return CUDA_INTERNAL_ERROR;
    }
    for (device = 0; device < count; device++) {
        int mode = 0, major = 0;
        if (attribute(&mode, CUDA_ATTR_COMPUTE_MODE, device) != 0
                || mode == CUDA_COMPUTE_MODE_PROHIBITED) {
            continue;
        }
        allowed++;
        if (attribute(&major, CUDA_ATTR_COMPUTE_MAJOR, device) == 0
                && major >= CUDA_MIN_COMPUTE_MAJOR) {
            capable++;
        }
    }
    if (allowed == 0) {
        return CUDA_ALL_DEVICES_PROHIBITED;
    }
    return capable == 0 ? CUDA_INSUFFICIENT_COMPUTE_CAPABILITY : CUDA_WORKING;
}

/* Opens every library of the platform's list; message[0] = "name:path//..." of those found. */
JNIEXPORT jint SU(verifyCUDAinstallationNative)(JNIEnv *env, jclass cls, jobjectArray message)
{
    char *names = staticString(env, cls, CUDA_LIBRARIES);
    char *name, *save = NULL;
    void *libs[64];
    void *cudart = NULL;
    int nLibs = 0, missing = 0, status, i;
    size_t used = 0, size = 1;
    char *found = calloc(1, 1);

    if (names == NULL || found == NULL) {
        free(names);
        free(found);
        return CUDA_INTERNAL_ERROR;
    }
    for (name = strtok_r(names, "\n", &save); name != NULL; name = strtok_r(NULL, "\n", &save)) {
        void *lib = nLibs < 64 ? libOpen(name) : NULL;
        char path[4096];
        char *grown;
        if (lib == NULL) {
            missing++;
            continue;
        }
        libs[nLibs++] = lib;
        if (strstr(name, "cudart") != NULL) {
            cudart = lib;
        }
        libPath(lib, path, sizeof path);
        size += strlen(name) + strlen(path) + 3;
        grown = realloc(found, size);
        if (grown == NULL) {
            break;
        }
        found = grown;
        used += sprintf(found + used, "%s%s:%s", used ? "//" : "", name, path);
    }
    if (cudart == NULL) {
        status = CUDA_NO_TOOLKIT;
    } else if (missing > 0) {
        status = CUDA_MISSING_DEPENDENCIES;
    } else {
        status = cudaRuntimeStatus(env, cls, cudart);
    }
    if (message != NULL && (*env)->GetArrayLength(env, message) > 0) {
        (*env)->SetObjectArrayElement(env, message, 0, (*env)->NewStringUTF(env, found));
    }
    for (i = 0; i < nLibs; i++) {
        libClose(libs[i]);
    }
    free(names);
    free(found);
    return status;
}

#ifdef _WIN32
/* ------------------------------------------------------------------------------------------ */
/* Windows                                                                                    */

#ifndef PF_AVX_INSTRUCTIONS_AVAILABLE
#define PF_AVX_INSTRUCTIONS_AVAILABLE 39
#endif
#ifndef PF_AVX2_INSTRUCTIONS_AVAILABLE
#define PF_AVX2_INSTRUCTIONS_AVAILABLE 40
#endif
#ifndef PF_AVX512F_INSTRUCTIONS_AVAILABLE
#define PF_AVX512F_INSTRUCTIONS_AVAILABLE 41
#endif

/* A NUL-terminated UTF-16 copy of a Java string, NULL for null; free() it. */
static wchar_t *wide(JNIEnv *env, jstring s)
{
    jsize n;
    wchar_t *w;
    if (s == NULL) {
        return NULL;
    }
    n = (*env)->GetStringLength(env, s);
    w = calloc(n + 1, sizeof(wchar_t));
    if (w != NULL) {
        (*env)->GetStringRegion(env, s, 0, n, (jchar *) w);
    }
    return w;
}

static jstring javaString(JNIEnv *env, const wchar_t *w)
{
    return (*env)->NewString(env, (const jchar *) w, (jsize) wcslen(w));
}

static HKEY rootKey(JNIEnv *env, jstring root)
{
    wchar_t *name = wide(env, root);
    HKEY key = NULL;
    if (name != NULL) {
        if (wcscmp(name, L"HKLM") == 0) key = HKEY_LOCAL_MACHINE;
        else if (wcscmp(name, L"HKCU") == 0) key = HKEY_CURRENT_USER;
        else if (wcscmp(name, L"HKCR") == 0) key = HKEY_CLASSES_ROOT;
        else if (wcscmp(name, L"HKU") == 0) key = HKEY_USERS;
    }
    free(name);
    return key;
}

/* Opens root\key with the given access, in the 64-bit view when wow64 is set. */
static HKEY openKey(JNIEnv *env, jstring root, jstring key, REGSAM access, jboolean wow64, BOOL create)
{
    HKEY base = rootKey(env, root), result = NULL;
    wchar_t *path = wide(env, key);
    LONG rc = ERROR_INVALID_PARAMETER;
    access |= wow64 ? KEY_WOW64_64KEY : 0;
    if (base != NULL && path != NULL) {
        rc = create ? RegCreateKeyExW(base, path, 0, NULL, 0, access, NULL, &result, NULL)
                    : RegOpenKeyExW(base, path, 0, access, &result);
    }
    free(path);
    return rc == ERROR_SUCCESS ? result : NULL;
}

/* The value name, NULL for "" (the key's default value). */
static wchar_t *valueName(JNIEnv *env, jstring name)
{
    wchar_t *w = wide(env, name);
    if (w != NULL && w[0] == L'\0') {
        free(w);
        return NULL;
    }
    return w;
}

static BOOL queryValue(JNIEnv *env, jstring root, jstring key, jstring name, jboolean wow64,
                       DWORD *type, BYTE **data, DWORD *size)
{
    HKEY hkey = openKey(env, root, key, KEY_QUERY_VALUE, wow64, FALSE);
    wchar_t *value = valueName(env, name);
    BOOL ok = FALSE;
    *data = NULL;
    if (hkey != NULL && RegQueryValueExW(hkey, value, NULL, type, NULL, size) == ERROR_SUCCESS) {
        *data = calloc(*size + sizeof(wchar_t), 1);
        ok = *data != NULL && RegQueryValueExW(hkey, value, NULL, type, *data, size) == ERROR_SUCCESS;
    }
    if (hkey != NULL) {
        RegCloseKey(hkey);
    }
    free(value);
    return ok;
}

JNIEXPORT jstring SU(getRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                      jstring name, jboolean wow64)
{
    DWORD type, size;
    BYTE *data;
    jstring result = NULL;
    if (queryValue(env, root, key, name, wow64, &type, &data, &size)
            && (type == REG_SZ || type == REG_EXPAND_SZ)) {
        result = javaString(env, (wchar_t *) data);
    }
    free(data);
    return result;
}

JNIEXPORT jint SU(getRegKeyNativeDWORD)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                        jstring name, jboolean wow64)
{
    DWORD type, size;
    BYTE *data;
    jint result = -1;
    if (queryValue(env, root, key, name, wow64, &type, &data, &size) && type == REG_DWORD) {
        result = *(jint *) data;
    }
    free(data);
    return result;
}

JNIEXPORT jobjectArray SU(listRegSubKeysNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                                jboolean wow64)
{
    HKEY hkey = openKey(env, root, key, KEY_READ, wow64, FALSE);
    DWORD count = 0, i;
    jobjectArray result = NULL;
    if (hkey == NULL) {
        return NULL;
    }
    if (RegQueryInfoKeyW(hkey, NULL, NULL, NULL, &count, NULL, NULL, NULL, NULL, NULL, NULL, NULL)
            == ERROR_SUCCESS) {
        result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (i = 0; result != NULL && i < count; i++) {
            wchar_t sub[256];
            DWORD length = 256;
            if (RegEnumKeyExW(hkey, i, sub, &length, NULL, NULL, NULL, NULL) == ERROR_SUCCESS) {
                (*env)->SetObjectArrayElement(env, result, i, javaString(env, sub));
            }
        }
    }
    RegCloseKey(hkey);
    return result;
}

static jboolean setValue(JNIEnv *env, jstring root, jstring key, jstring name, jboolean wow64,
                         DWORD type, const BYTE *data, DWORD size)
{
    HKEY hkey = openKey(env, root, key, KEY_SET_VALUE, wow64, TRUE);
    wchar_t *value = valueName(env, name);
    LONG rc = ERROR_INVALID_PARAMETER;
    if (hkey != NULL) {
        rc = RegSetValueExW(hkey, value, 0, type, data, size);
        RegCloseKey(hkey);
    }
    free(value);
    return rc == ERROR_SUCCESS;
}

JNIEXPORT jboolean SU(setRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                       jstring name, jstring value, jboolean wow64)
{
    wchar_t *data = wide(env, value);
    jboolean ok = data != NULL && setValue(env, root, key, name, wow64, REG_SZ, (BYTE *) data,
                                           (DWORD) ((wcslen(data) + 1) * sizeof(wchar_t)));
    free(data);
    return ok;
}

JNIEXPORT jboolean SU(setRegKeyDWORDNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                            jstring name, jint value, jboolean wow64)
{
    DWORD data = (DWORD) value;
    return setValue(env, root, key, name, wow64, REG_DWORD, (BYTE *) &data, sizeof data);
}

JNIEXPORT jboolean SU(delRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                       jboolean wow64)
{
    HKEY base = rootKey(env, root);
    HKEY hkey = openKey(env, root, key, KEY_READ | KEY_SET_VALUE | DELETE, wow64, FALSE);
    wchar_t *path = wide(env, key);
    LONG rc = ERROR_INVALID_PARAMETER;
    if (hkey != NULL) {
        RegDeleteTreeW(hkey, NULL);
        RegCloseKey(hkey);
        rc = RegDeleteKeyExW(base, path, wow64 ? KEY_WOW64_64KEY : 0, 0);
    }
    free(path);
    return rc == ERROR_SUCCESS;
}

JNIEXPORT jboolean SU(delRegValueNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                         jstring name, jboolean wow64)
{
    HKEY hkey = openKey(env, root, key, KEY_SET_VALUE, wow64, FALSE);
    wchar_t *value = valueName(env, name);
    LONG rc = ERROR_INVALID_PARAMETER;
    if (hkey != NULL) {
        rc = RegDeleteValueW(hkey, value);
        RegCloseKey(hkey);
    }
    free(value);
    return rc == ERROR_SUCCESS;
}

/* folderId is a CSIDL value (5 documents, 23 and 25 all users' programs and desktop, ...). */
JNIEXPORT jstring SU(getWindowsFolderNative)(JNIEnv *env, jclass cls, jint folderId)
{
    wchar_t path[MAX_PATH];
    if (SHGetFolderPathW(NULL, folderId, NULL, SHGFP_TYPE_CURRENT, path) != S_OK) {
        return NULL;
    }
    return javaString(env, path);
}

JNIEXPORT jint SU(setErrorModeNative)(JNIEnv *env, jclass cls, jint mode)
{
    return (jint) SetErrorMode((UINT) mode);
}

/* A relative linkPath is placed in the Start menu programs of all users or of this user. */
JNIEXPORT jboolean SU(createShortcutNative)(JNIEnv *env, jclass cls, jstring target,
        jstring arguments, jstring linkPath, jstring workingDir, jint showCommand, jstring iconPath,
        jboolean runAsAdmin, jboolean allUsers, jboolean overwrite)
{
    wchar_t *wTarget = wide(env, target), *wArgs = wide(env, arguments);
    wchar_t *wLink = wide(env, linkPath), *wDir = wide(env, workingDir), *wIcon = wide(env, iconPath);
    wchar_t link[MAX_PATH * 2], folder[MAX_PATH];
    IShellLinkW *shellLink = NULL;
    IPersistFile *file = NULL;
    IShellLinkDataList *dataList = NULL;
    HRESULT init = CoInitializeEx(NULL, COINIT_APARTMENTTHREADED);
    jboolean ok = JNI_FALSE;

    if (wTarget == NULL || wLink == NULL) {
        goto done;
    }
    if (PathIsRelativeW(wLink)) {
        if (SHGetFolderPathW(NULL, allUsers ? CSIDL_COMMON_PROGRAMS : CSIDL_PROGRAMS, NULL,
                             SHGFP_TYPE_CURRENT, folder) != S_OK) {
            goto done;
        }
        _snwprintf(link, MAX_PATH * 2, L"%ls\\%ls", folder, wLink);
    } else {
        _snwprintf(link, MAX_PATH * 2, L"%ls", wLink);
    }
    link[MAX_PATH * 2 - 1] = L'\0';
    if (!overwrite && GetFileAttributesW(link) != INVALID_FILE_ATTRIBUTES) {
        goto done;
    }
    if (FAILED(CoCreateInstance(&CLSID_ShellLink, NULL, CLSCTX_INPROC_SERVER, &IID_IShellLinkW,
                                (void **) &shellLink))) {
        goto done;
    }
    IShellLinkW_SetPath(shellLink, wTarget);
    if (wArgs != NULL) IShellLinkW_SetArguments(shellLink, wArgs);
    if (wDir != NULL) IShellLinkW_SetWorkingDirectory(shellLink, wDir);
    if (wIcon != NULL) IShellLinkW_SetIconLocation(shellLink, wIcon, 0);
    IShellLinkW_SetShowCmd(shellLink, showCommand);
    if (runAsAdmin && SUCCEEDED(IShellLinkW_QueryInterface(shellLink, &IID_IShellLinkDataList,
                                                           (void **) &dataList))) {
        DWORD flags = 0;
        IShellLinkDataList_GetFlags(dataList, &flags);
        IShellLinkDataList_SetFlags(dataList, flags | SLDF_RUNAS_USER);
        IShellLinkDataList_Release(dataList);
    }
    if (SUCCEEDED(IShellLinkW_QueryInterface(shellLink, &IID_IPersistFile, (void **) &file))) {
        wchar_t parent[MAX_PATH * 2];
        wchar_t *slash;
        wcscpy(parent, link);
        slash = wcsrchr(parent, L'\\');
        if (slash != NULL) {
            *slash = L'\0';
            SHCreateDirectoryExW(NULL, parent, NULL);
        }
        ok = SUCCEEDED(IPersistFile_Save(file, link, TRUE));
        IPersistFile_Release(file);
    }
    IShellLinkW_Release(shellLink);
done:
    if (SUCCEEDED(init)) {
        CoUninitialize();
    }
    free(wTarget); free(wArgs); free(wLink); free(wDir); free(wIcon);
    return ok;
}

/* The Restart Manager lists the processes that have the file open. */
JNIEXPORT jstring SU(getProgramUsingFileNative)(JNIEnv *env, jclass cls, jstring path)
{
    wchar_t *file = wide(env, path);
    wchar_t key[CCH_RM_SESSION_KEY + 1];
    RM_PROCESS_INFO info[16];
    UINT needed = 0, count = 16, i;
    DWORD session, reasons = 0;
    jstring result = NULL;
    LPCWSTR files[1];
    if (file == NULL || RmStartSession(&session, 0, key) != ERROR_SUCCESS) {
        free(file);
        return NULL;
    }
    files[0] = file;
    if (RmRegisterResources(session, 1, files, 0, NULL, 0, NULL) == ERROR_SUCCESS
            && RmGetList(session, &needed, &count, info, &reasons) == ERROR_SUCCESS) {
        for (i = 0; i < count && result == NULL; i++) {
            if (info[i].Process.dwProcessId != GetCurrentProcessId()) {
                result = javaString(env, info[i].strAppName);
            }
        }
    }
    RmEndSession(session);
    free(file);
    return result;
}

/* The English name of a well-known group, in the language of this Windows. */
JNIEXPORT jstring SU(getLocalizedGroupNameNative)(JNIEnv *env, jclass cls, jstring group)
{
    static const struct { const wchar_t *name; WELL_KNOWN_SID_TYPE type; } groups[] = {
        { L"Administrators", WinBuiltinAdministratorsSid }, { L"Users", WinBuiltinUsersSid },
        { L"Guests", WinBuiltinGuestsSid }, { L"Power Users", WinBuiltinPowerUsersSid },
        { L"Everyone", WinWorldSid }, { L"Authenticated Users", WinAuthenticatedUserSid } };
    wchar_t *name = wide(env, group);
    BYTE sid[SECURITY_MAX_SID_SIZE];
    DWORD sidSize = sizeof sid, i;
    wchar_t account[256], domain[256];
    DWORD accountSize = 256, domainSize = 256;
    SID_NAME_USE use;
    jstring result = group;
    for (i = 0; name != NULL && i < sizeof groups / sizeof groups[0]; i++) {
        if (_wcsicmp(name, groups[i].name) == 0) {
            if (CreateWellKnownSid(groups[i].type, NULL, sid, &sidSize)
                    && LookupAccountSidW(NULL, sid, account, &accountSize, domain, &domainSize, &use)) {
                result = javaString(env, account);
            }
            break;
        }
    }
    free(name);
    return result;
}

/* Runs matlabRoot\bin\matlab.exe -regserver and waits for it. */
JNIEXPORT jboolean SU(registerMatlabComServerNative)(JNIEnv *env, jclass cls, jstring matlabRoot)
{
    wchar_t *root = wide(env, matlabRoot);
    wchar_t command[MAX_PATH * 2];
    STARTUPINFOW startup;
    PROCESS_INFORMATION process;
    DWORD exitCode = 1;
    if (root == NULL) {
        return JNI_FALSE;
    }
    _snwprintf(command, MAX_PATH * 2, L"\"%ls\\bin\\matlab.exe\" -regserver", root);
    command[MAX_PATH * 2 - 1] = L'\0';
    free(root);
    ZeroMemory(&startup, sizeof startup);
    startup.cb = sizeof startup;
    if (!CreateProcessW(NULL, command, NULL, NULL, FALSE, CREATE_NO_WINDOW, NULL, NULL, &startup,
                        &process)) {
        return JNI_FALSE;
    }
    WaitForSingleObject(process.hProcess, INFINITE);
    GetExitCodeProcess(process.hProcess, &exitCode);
    CloseHandle(process.hProcess);
    CloseHandle(process.hThread);
    return exitCode == 0;
}

JNIEXPORT jboolean SU(allowComputerSleepNative)(JNIEnv *env, jclass cls, jboolean allow)
{
    return SetThreadExecutionState(ES_CONTINUOUS | (allow ? 0 : ES_SYSTEM_REQUIRED)) != 0;
}

JNIEXPORT jboolean SU(notifyFileAssocChangedNative)(JNIEnv *env, jclass cls)
{
    SHChangeNotify(SHCNE_ASSOCCHANGED, SHCNF_IDLIST, NULL, NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean SU(isNetworkDriveNative)(JNIEnv *env, jclass cls, jstring driveLetterPath)
{
    wchar_t *root = wide(env, driveLetterPath);
    jboolean remote = root != NULL && GetDriveTypeW(root) == DRIVE_REMOTE;
    free(root);
    return remote;
}

JNIEXPORT jlongArray SU(getProcessInfoNative)(JNIEnv *env, jclass cls)
{
    PROCESS_MEMORY_COUNTERS counters;
    MEMORYSTATUSEX status;
    jlong values[5] = { 0, 0, 0, 0, 0 };
    jlongArray result = (*env)->NewLongArray(env, 5);
    const jlong mb = 1024 * 1024;
    if (GetProcessMemoryInfo(GetCurrentProcess(), &counters, sizeof counters)) {
        values[0] = counters.WorkingSetSize / mb;
        values[1] = counters.PeakWorkingSetSize / mb;
        values[2] = counters.PagefileUsage / mb;
        values[3] = counters.PeakPagefileUsage / mb;
    }
    status.dwLength = sizeof status;
    if (GlobalMemoryStatusEx(&status)) {
        values[4] = status.ullTotalPhys / mb;
    }
    if (result != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, 5, values);
    }
    return result;
}

static int physicalCores(void)
{
    DWORD size = 0, offset;
    BYTE *buffer;
    int cores = 0;
    GetLogicalProcessorInformationEx(RelationProcessorCore, NULL, &size);
    buffer = malloc(size);
    if (buffer != NULL && GetLogicalProcessorInformationEx(RelationProcessorCore,
            (PSYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX) buffer, &size)) {
        for (offset = 0; offset < size;
             offset += ((PSYSTEM_LOGICAL_PROCESSOR_INFORMATION_EX) (buffer + offset))->Size) {
            cores++;
        }
    }
    free(buffer);
    return cores > 0 ? cores : (int) GetActiveProcessorCount(ALL_PROCESSOR_GROUPS);
}

JNIEXPORT jint SU(getNumberOfProcessorsNative)(JNIEnv *env, jclass cls)
{
    return physicalCores();
}

JNIEXPORT jint SU(getNumberOfGroupsNative)(JNIEnv *env, jclass cls)
{
    return GetActiveProcessorGroupCount();
}

JNIEXPORT jboolean SU(isHyperThreadNative)(JNIEnv *env, jclass cls)
{
    return (int) GetActiveProcessorCount(ALL_PROCESSOR_GROUPS) > physicalCores();
}

JNIEXPORT jint SU(getNumberOfNUMANodesNative)(JNIEnv *env, jclass cls)
{
    ULONG highest = 0;
    return GetNumaHighestNodeNumber(&highest) ? (jint) highest + 1 : 1;
}

JNIEXPORT jstring SU(getCpuInfoNative)(JNIEnv *env, jclass cls)
{
    wchar_t name[256];
    DWORD size = sizeof name;
    if (RegGetValueW(HKEY_LOCAL_MACHINE, L"HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                     L"ProcessorNameString", RRF_RT_REG_SZ, NULL, name, &size) != ERROR_SUCCESS) {
        return (*env)->NewStringUTF(env, "");
    }
    return javaString(env, name);
}

JNIEXPORT jboolean SU(isAVXsupportedNative)(JNIEnv *env, jclass cls)
{
    return IsProcessorFeaturePresent(PF_AVX_INSTRUCTIONS_AVAILABLE) != 0;
}

JNIEXPORT jboolean SU(isAVX2supportedNative)(JNIEnv *env, jclass cls)
{
    return IsProcessorFeaturePresent(PF_AVX2_INSTRUCTIONS_AVAILABLE) != 0;
}

JNIEXPORT jboolean SU(isAVX512supportedNative)(JNIEnv *env, jclass cls)
{
    return IsProcessorFeaturePresent(PF_AVX512F_INSTRUCTIONS_AVAILABLE) != 0;
}

JNIEXPORT void SU(setEnvironmentVariableNative)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    wchar_t *wName = wide(env, name), *wValue = wide(env, value);
    if (wName != NULL) {
        SetEnvironmentVariableW(wName, wValue);
    }
    free(wName);
    free(wValue);
}

JNIEXPORT jstring SU(getEnvironmentVariableNative)(JNIEnv *env, jclass cls, jstring name)
{
    wchar_t *wName = wide(env, name), *value = NULL;
    DWORD size = wName != NULL ? GetEnvironmentVariableW(wName, NULL, 0) : 0;
    jstring result = NULL;
    if (size > 0 && (value = calloc(size, sizeof(wchar_t))) != NULL
            && GetEnvironmentVariableW(wName, value, size) < size) {
        result = javaString(env, value);
    }
    free(wName);
    free(value);
    return result;
}

#else
/* ------------------------------------------------------------------------------------------ */
/* Linux                                                                                      */

/* The value after the colon of the first line of a /proc file that starts with key. */
static int procField(const char *file, const char *key, char *value, size_t size)
{
    FILE *in = fopen(file, "r");
    char line[4096];
    size_t keyLength = strlen(key);
    int found = 0;
    if (in == NULL) {
        return 0;
    }
    while (!found && fgets(line, sizeof line, in) != NULL) {
        char *colon = strchr(line, ':');
        if (strncmp(line, key, keyLength) == 0 && colon != NULL
                && (line[keyLength] == ':' || isspace((unsigned char) line[keyLength]))) {
            char *start = colon + 1;
            size_t length;
            while (isspace((unsigned char) *start)) start++;
            length = strcspn(start, "\n");
            snprintf(value, size, "%.*s", (int) length, start);
            found = 1;
        }
    }
    fclose(in);
    return found;
}

static jlong statusMB(const char *key)
{
    char value[64];
    return procField("/proc/self/status", key, value, sizeof value) ? atoll(value) / 1024 : 0;
}

static int readInt(const char *path, int *value)
{
    FILE *in = fopen(path, "r");
    int ok = in != NULL && fscanf(in, "%d", value) == 1;
    if (in != NULL) {
        fclose(in);
    }
    return ok;
}

/* Entries of a folder named prefix followed by digits only. */
static int isNumbered(const char *name, const char *prefix)
{
    size_t n = strlen(prefix);
    if (strncmp(name, prefix, n) != 0 || name[n] == '\0') {
        return 0;
    }
    for (name += n; *name; name++) {
        if (!isdigit((unsigned char) *name)) return 0;
    }
    return 1;
}

/* Physical cores: distinct (package, core) ids of the sysfs topology, else online processors. */
static int physicalCores(void)
{
    DIR *dir = opendir("/sys/devices/system/cpu");
    struct dirent *entry;
    long ids[1024];
    int count = 0, i;
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        char path[512];
        int package, core, known = 0;
        long id;
        if (!isNumbered(entry->d_name, "cpu")) continue;
        snprintf(path, sizeof path, "/sys/devices/system/cpu/%s/topology/physical_package_id", entry->d_name);
        if (!readInt(path, &package)) continue;
        snprintf(path, sizeof path, "/sys/devices/system/cpu/%s/topology/core_id", entry->d_name);
        if (!readInt(path, &core)) continue;
        id = (long) package * 1000000L + core;
        for (i = 0; i < count && !known; i++) known = ids[i] == id;
        if (!known && count < 1024) ids[count++] = id;
    }
    if (dir != NULL) {
        closedir(dir);
    }
    return count > 0 ? count : (int) sysconf(_SC_NPROCESSORS_ONLN);
}

static int hasCpuFlag(const char *flag)
{
    char flags[8192], *token, *save = NULL;
    if (!procField("/proc/cpuinfo", "flags", flags, sizeof flags)) {
        return 0;
    }
    for (token = strtok_r(flags, " \t", &save); token; token = strtok_r(NULL, " \t", &save)) {
        if (strcmp(token, flag) == 0) return 1;
    }
    return 0;
}

JNIEXPORT jlongArray SU(getProcessInfoNative)(JNIEnv *env, jclass cls)
{
    jlong values[5];
    jlongArray result = (*env)->NewLongArray(env, 5);
    values[0] = statusMB("VmRSS");
    values[1] = statusMB("VmHWM");
    values[2] = statusMB("VmSize");
    values[3] = statusMB("VmPeak");
    values[4] = (jlong) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE) / (1024 * 1024);
    if (result != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, 5, values);
    }
    return result;
}

JNIEXPORT jint SU(getNumberOfProcessorsNative)(JNIEnv *env, jclass cls)
{
    return physicalCores();
}

JNIEXPORT jint SU(getNumberOfGroupsNative)(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jboolean SU(isHyperThreadNative)(JNIEnv *env, jclass cls)
{
    return sysconf(_SC_NPROCESSORS_ONLN) > physicalCores();
}

JNIEXPORT jint SU(getNumberOfNUMANodesNative)(JNIEnv *env, jclass cls)
{
    DIR *dir = opendir("/sys/devices/system/node");
    struct dirent *entry;
    int nodes = 0;
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        nodes += isNumbered(entry->d_name, "node");
    }
    if (dir != NULL) {
        closedir(dir);
    }
    return nodes > 0 ? nodes : 1;
}

/* "model name" of /proc/cpuinfo; on Arm, which has none, the machine and the CPU ids. */
JNIEXPORT jstring SU(getCpuInfoNative)(JNIEnv *env, jclass cls)
{
    char info[512], implementer[64] = "", part[64] = "";
    struct utsname machine;
    if (!procField("/proc/cpuinfo", "model name", info, sizeof info)) {
        procField("/proc/cpuinfo", "CPU implementer", implementer, sizeof implementer);
        procField("/proc/cpuinfo", "CPU part", part, sizeof part);
        snprintf(info, sizeof info, "%s", uname(&machine) == 0 ? machine.machine : "");
        if (implementer[0] != '\0') {
            snprintf(info + strlen(info), sizeof info - strlen(info),
                     " CPU implementer %s part %s", implementer, part);
        }
    }
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jboolean SU(isAVXsupportedNative)(JNIEnv *env, jclass cls)
{
    return hasCpuFlag("avx");
}

JNIEXPORT jboolean SU(isAVX2supportedNative)(JNIEnv *env, jclass cls)
{
    return hasCpuFlag("avx2");
}

JNIEXPORT jboolean SU(isAVX512supportedNative)(JNIEnv *env, jclass cls)
{
    return hasCpuFlag("avx512f");
}

JNIEXPORT void SU(setEnvironmentVariableNative)(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    const char *cName, *cValue;
    if (name == NULL) {
        return;
    }
    cName = (*env)->GetStringUTFChars(env, name, NULL);
    if (value == NULL) {
        unsetenv(cName);
    } else {
        cValue = (*env)->GetStringUTFChars(env, value, NULL);
        setenv(cName, cValue, 1);
        (*env)->ReleaseStringUTFChars(env, value, cValue);
    }
    (*env)->ReleaseStringUTFChars(env, name, cName);
}

JNIEXPORT jstring SU(getEnvironmentVariableNative)(JNIEnv *env, jclass cls, jstring name)
{
    const char *cName, *value;
    jstring result;
    if (name == NULL) {
        return NULL;
    }
    cName = (*env)->GetStringUTFChars(env, name, NULL);
    value = getenv(cName);
    result = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
    (*env)->ReleaseStringUTFChars(env, name, cName);
    return result;
}

/* The name of another process that has the file open, found through /proc/<pid>/fd. */
JNIEXPORT jstring SU(getProgramUsingFileNative)(JNIEnv *env, jclass cls, jstring path)
{
    const char *cPath;
    char target[PATH_MAX], comm[256] = "";
    DIR *proc;
    struct dirent *process;
    int found = 0;
    if (path == NULL) {
        return NULL;
    }
    cPath = (*env)->GetStringUTFChars(env, path, NULL);
    if (realpath(cPath, target) == NULL) {
        snprintf(target, sizeof target, "%s", cPath);
    }
    (*env)->ReleaseStringUTFChars(env, path, cPath);
    proc = opendir("/proc");
    while (!found && proc != NULL && (process = readdir(proc)) != NULL) {
        char fdPath[64 + 256];
        DIR *fds;
        struct dirent *fd;
        if (!isNumbered(process->d_name, "") || atoi(process->d_name) == (int) getpid()) continue;
        snprintf(fdPath, sizeof fdPath, "/proc/%s/fd", process->d_name);
        fds = opendir(fdPath);
        while (!found && fds != NULL && (fd = readdir(fds)) != NULL) {
            char link[64 + 512], open[PATH_MAX];
            ssize_t n;
            snprintf(link, sizeof link, "%s/%s", fdPath, fd->d_name);
            n = readlink(link, open, sizeof open - 1);
            if (n > 0) {
                open[n] = '\0';
                found = strcmp(open, target) == 0;
            }
        }
        if (fds != NULL) {
            closedir(fds);
        }
        if (found) {
            FILE *in;
            snprintf(fdPath, sizeof fdPath, "/proc/%s/comm", process->d_name);
            in = fopen(fdPath, "r");
            if (in == NULL || fgets(comm, sizeof comm, in) == NULL) {
                snprintf(comm, sizeof comm, "%s", process->d_name);
            }
            comm[strcspn(comm, "\n")] = '\0';
            if (in != NULL) {
                fclose(in);
            }
        }
    }
    if (proc != NULL) {
        closedir(proc);
    }
    return found ? (*env)->NewStringUTF(env, comm) : NULL;
}

/* Group names are not localized here. */
JNIEXPORT jstring SU(getLocalizedGroupNameNative)(JNIEnv *env, jclass cls, jstring group)
{
    return group;
}

/* No registry, known folders, shortcuts, COM servers or drive letters on Linux. */
JNIEXPORT jstring SU(getRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                      jstring name, jboolean wow64)
{
    return NULL;
}

JNIEXPORT jint SU(getRegKeyNativeDWORD)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                        jstring name, jboolean wow64)
{
    return -1;
}

JNIEXPORT jobjectArray SU(listRegSubKeysNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                                jboolean wow64)
{
    return NULL;
}

JNIEXPORT jboolean SU(setRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                       jstring name, jstring value, jboolean wow64)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(setRegKeyDWORDNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                            jstring name, jint value, jboolean wow64)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(delRegKeyNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                       jboolean wow64)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(delRegValueNative)(JNIEnv *env, jclass cls, jstring root, jstring key,
                                         jstring name, jboolean wow64)
{
    return JNI_FALSE;
}

JNIEXPORT jstring SU(getWindowsFolderNative)(JNIEnv *env, jclass cls, jint folderId)
{
    return NULL;
}

JNIEXPORT jint SU(setErrorModeNative)(JNIEnv *env, jclass cls, jint mode)
{
    return -1;
}

JNIEXPORT jboolean SU(createShortcutNative)(JNIEnv *env, jclass cls, jstring target,
        jstring arguments, jstring linkPath, jstring workingDir, jint showCommand, jstring iconPath,
        jboolean runAsAdmin, jboolean allUsers, jboolean overwrite)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(registerMatlabComServerNative)(JNIEnv *env, jclass cls, jstring matlabRoot)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(allowComputerSleepNative)(JNIEnv *env, jclass cls, jboolean allow)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(notifyFileAssocChangedNative)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean SU(isNetworkDriveNative)(JNIEnv *env, jclass cls, jstring driveLetterPath)
{
    return JNI_FALSE;
}
#endif
