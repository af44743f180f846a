/*
 * Stand-in for the virtual machine that provides the native methods of ej.bon on the library's own
 * platform; that machine is not rebuilt here. This JNI library is loaded with -agentpath:, so the
 * JVM finds the natives in it without any loadLibrary call, and each Java_ej_bon_... function hands
 * its call on to the static method of the same name and signature in ej.bon.VirtualMachineStandIn
 * (stubs/ej/bon/VirtualMachineStandIn.java), which does the work.
 */
#include <jni.h>

/* The Java half of the stand-in, found on the first call. */
static jclass standIn;

/* Returns the static method of the stand-in with the given name and signature, or NULL with an
 * exception pending. */
static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
    if (standIn == NULL) {
        jclass found = (*env)->FindClass(env, "ej/bon/VirtualMachineStandIn");
        if (found == NULL) {
            return NULL;
        }
        standIn = (*env)->NewGlobalRef(env, found);
    }
    return (*env)->GetStaticMethodID(env, standIn, name, signature);
}

/* A native of class cls that returns a value of the given type, through CallStatic<kind>Method. */
#define FORWARD(cls, name, type, kind, signature, params, ...) \
    JNIEXPORT type JNICALL Java_ej_bon_##cls##_##name params { \
        jmethodID m = method(env, #name, signature); \
        return m == NULL ? (type) 0 : (type) (*env)->CallStatic##kind##Method(env, standIn, m, ##__VA_ARGS__); \
    }

/* A native of class cls that returns nothing. */
#define FORWARD_VOID(cls, name, signature, params, ...) \
    JNIEXPORT void JNICALL Java_ej_bon_##cls##_##name params { \
        jmethodID m = method(env, #name, signature); \
        if (m != NULL) { \
            (*env)->CallStaticVoidMethod(env, standIn, m, ##__VA_ARGS__); \
        } \
    }

FORWARD_VOID(Immutables, atPut, "(Ljava/lang/String;Ljava/lang/Object;)V",
        (JNIEnv *env, jclass c, jstring key, jobject o), key, o)
FORWARD(Immutables, isImmutable, jboolean, Boolean, "(Ljava/lang/Object;)Z",
        (JNIEnv *env, jclass c, jobject o), o)
FORWARD_VOID(Immutables, setImmutable, "(Ljava/lang/Object;II)V",
        (JNIEnv *env, jclass c, jobject obj, jint blockID, jint uid), obj, blockID, uid)
FORWARD(Immutables, getUID, jint, Int, "(Ljava/lang/Object;)I",
        (JNIEnv *env, jclass c, jobject obj), obj)
FORWARD(Immutables, getBlockID, jint, Int, "(Ljava/lang/Object;)I",
        (JNIEnv *env, jclass c, jobject obj), obj)
FORWARD(Immutables, getInitialImmutablesSize, jlong, Long, "()J",
        (JNIEnv *env, jclass c))

FORWARD(ImmutablesBlock, getNbBlocks, jint, Int, "()I",
        (JNIEnv *env, jclass c))
FORWARD(ImmutablesBlock, getBlockName, jstring, Object, "(I)Ljava/lang/String;",
        (JNIEnv *env, jclass c, jint id), id)
FORWARD(ImmutablesBlock, getBlockSize, jlong, Long, "(I)J",
        (JNIEnv *env, jclass c, jint id), id)
FORWARD(ImmutablesBlock, canEraseBlocks, jboolean, Boolean, "([I)Z",
        (JNIEnv *env, jclass c, jintArray ids), ids)
FORWARD(ImmutablesBlock, getImmutablesTableHeaderSize, jint, Int, "(I)I",
        (JNIEnv *env, jclass c, jint id), id)
FORWARD(ImmutablesBlock, getImmutableObjectSize, jint, Int, "(ILjava/lang/String;Ljava/lang/Object;ZZ)I",
        (JNIEnv *env, jclass c, jint id, jstring key, jobject defObj, jboolean keyIsAlreadyInHashtable,
                jboolean dataAlreadyExists), id, key, defObj, keyIsAlreadyInHashtable, dataAlreadyExists)
FORWARD(ImmutablesBlock, getImmutablesTableFinalSize, jlong, Long, "(IJ)J",
        (JNIEnv *env, jclass c, jint id, jlong currentMem), id, currentMem)
FORWARD(ImmutablesBlock, transformToImmutable, jint, Int, "([Ljava/lang/Object;[Ljava/lang/Object;)I",
        (JNIEnv *env, jclass c, jobjectArray objs, jobjectArray presObjs), objs, presObjs)
FORWARD(ImmutablesBlock, eraseSaveFile, jint, Int, "([I)I",
        (JNIEnv *env, jclass c, jintArray ids), ids)
FORWARD(ImmutablesBlock, saveDataOnFile, jboolean, Boolean, "([BI)Z",
        (JNIEnv *env, jclass c, jbyteArray data, jint id), data, id)
FORWARD(ImmutablesBlock, getObjectDescription, jint, Int, "(Ljava/lang/Object;[B)I",
        (JNIEnv *env, jclass c, jobject obj, jbyteArray data), obj, data)
FORWARD(ImmutablesBlock, getDescriptionSize, jint, Int, "(Ljava/lang/Object;)I",
        (JNIEnv *env, jclass c, jobject obj), obj)
FORWARD(ImmutablesBlock, fillStructureSize, jlong, Long, "(I[I)J",
        (JNIEnv *env, jclass c, jint id, jintArray size), id, size)
FORWARD(ImmutablesBlock, getPersistentValues, jobjectArray, Object,
        "(I[Ljava/lang/String;[Ljava/lang/Object;)[Ljava/lang/Object;",
        (JNIEnv *env, jclass c, jint id, jobjectArray keys, jobjectArray values), id, keys, values)
FORWARD_VOID(ImmutablesBlock, eraseInternalStruct, "()V",
        (JNIEnv *env, jclass c))

/* Called by the JVM for -agentpath:; loading is all that is needed. */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return 0;
}
