/*
 * Stand-in for the app's own hidden-key native library "dalratro", which is not in the
 * sources. KeyManager loads it and asks it for service keys; this stand-in holds no key
 * material at all: every call answers an empty string (empty Base64, so an empty key).
 * The build compiles it with gcc for the machine it runs on (pom.xml, "native-stand-in").
 */
#include <jni.h>

#define EMPTY_KEY(name) \
    JNIEXPORT jstring JNICALL Java_com_dalratro_dalratro_common_KeyManager_##name(JNIEnv *env, jobject self) { \
        (void) self; \
        return (*env)->NewStringUTF(env, ""); \
    }

EMPTY_KEY(mAppCenterKey)
EMPTY_KEY(mAydenId)
EMPTY_KEY(mCognitoClientProdId)
EMPTY_KEY(mCognitoClientQAId)
EMPTY_KEY(mIntercomId)
EMPTY_KEY(mIntercomKey)
