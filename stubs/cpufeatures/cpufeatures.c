/*
 * Stand-in for the native "cpufeatures" library that com.bratetix.sdk.media.util.CpuInfo loads
 * (the product's own build of it is not available). build/aar.sh compiles it with gcc on the
 * machine that runs the build, so the answer is that machine's CPU family, numbered as CpuInfo's
 * ANDROID_CPU_FAMILY_* constants.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_bratetix_sdk_media_util_CpuInfo_nativeGetCpuFamily(JNIEnv *env, jobject thiz)
{
#if defined(__aarch64__)
    return 4; /* ARM64 */
#elif defined(__arm__)
    return 1; /* ARM */
#elif defined(__x86_64__)
    return 5; /* X86_64 */
#elif defined(__i386__)
    return 2; /* X86 */
#elif defined(__mips__) && defined(__LP64__)
    return 6; /* MIPS64 */
#elif defined(__mips__)
    return 3; /* MIPS */
#else
    return 0; /* Unknown */
#endif
}
