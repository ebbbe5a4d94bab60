/*
 * Stand-in for libMDHCore, the app's native diagnostic engine, which is not part of this
 * repository. It implements only the native methods that MotordataCore declares: a message from
 * the UI is answered with the same text through MotordataCore.InterfaceMessage, the account name
 * is kept for the developer payload, and no purchase is ever verified (no key exists here).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *accountName = NULL;

JNIEXPORT void JNICALL Java_com_cyderix_obd_huawei_MotordataCore_InitCoreThread(
        JNIEnv *env, jobject core, jobject context, jobject targetContext) {
}

JNIEXPORT void JNICALL Java_com_cyderix_obd_huawei_MotordataCore_InterfaceMsgReceiver(
        JNIEnv *env, jobject core, jstring msg) {
    jclass cls = (*env)->GetObjectClass(env, core);
    jmethodID answer = (*env)->GetMethodID(env, cls, "InterfaceMessage",
            "(Ljava/lang/String;Ljava/lang/String;I)V");
    if (answer != NULL)
        (*env)->CallVoidMethod(env, core, answer, msg, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_cyderix_obd_huawei_MotordataCore_setGoogleAccountName(
        JNIEnv *env, jobject core, jstring name) {
    free(accountName);
    accountName = NULL;
    if (name != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        accountName = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
}

JNIEXPORT jstring JNICALL Java_com_cyderix_obd_huawei_MotordataCore_generateDeveloperPayload(
        JNIEnv *env, jobject core, jstring sku) {
    const char *chars = sku != NULL ? (*env)->GetStringUTFChars(env, sku, NULL) : "";
    const char *name = accountName != NULL ? accountName : "";
    size_t size = strlen(name) + strlen(chars) + 2;
    char *payload = malloc(size);
    snprintf(payload, size, "%s:%s", name, chars);
    if (sku != NULL)
        (*env)->ReleaseStringUTFChars(env, sku, chars);
    jstring result = (*env)->NewStringUTF(env, payload);
    free(payload);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_cyderix_obd_huawei_MotordataCore_verifyPurchase(
        JNIEnv *env, jobject core, jstring signedData, jstring signature) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cyderix_obd_huawei_MotordataCore_verifyPassThrough(
        JNIEnv *env, jobject core, jstring signedData, jstring signature) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cyderix_obd_huawei_MotordataCore_loadOpenSSL(
        JNIEnv *env, jobject core) {
}
