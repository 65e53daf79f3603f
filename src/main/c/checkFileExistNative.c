/* Native side of CheckFileExistJNI: true when any of the given paths exists. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL
Java_com_amazon_adep_analyzers_CheckFileExistJNI_checkDirectories(JNIEnv *env, jobject self,
                                                                  jobjectArray dirListArray) {
    jsize count = (*env)->GetArrayLength(env, dirListArray);
    for (jsize i = 0; i < count; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, dirListArray, i);
        if (path == NULL) {
            continue;
        }
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        int found = chars != NULL && access(chars, F_OK) == 0;
        if (chars != NULL) {
            (*env)->ReleaseStringUTFChars(env, path, chars);
        }
        (*env)->DeleteLocalRef(env, path);
        if (found) {
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}
