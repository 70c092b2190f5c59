/*
 * Native side of the Java library: calls C functions through libffi, turns Java callbacks into
 * C function pointers (libffi closures) and gives Java raw access to native memory.
 *
 * Type descriptor: a self-delimiting, recursive run of ints.
 *   -1                 void (return type only)
 *    0 len             pointer (len = sizeof(void*))
 *    1 len             signed integer of 1, 2 or 4 bytes
 *    2 len             8-byte integer
 *    3 len             float
 *    4 len             double
 *    5 len n d1 .. dn  aggregate (struct, union, array) of len bytes passed by value; n member
 *                      descriptors follow, each a full descriptor. libffi computes the natural layout.
 *   Any other code, or running off the end: FunctionExecutionException("Bad parameter layout").
 *
 * Call layout (int[] of invokeCFunc / invokeVirtualFunc):
 *   [argc, <return descriptor>, argc x (argOffset, <arg descriptor>)]
 *   Argument i lies at parameterData[parameterDataOffset + argOffset_i] in native byte order; the
 *   return value (returnValueLength bytes) is stored at parameterData[offsetInParameters]. Integer
 *   returns are narrowed to their own length. The call returns errno as read after the call.
 *
 * Callback meta info (address from Callback.getCallbackMetaInfo(); 0 = no arguments, void return):
 *   [argc, <return descriptor>, argc x <arg descriptor>], each int32 at the start of its own
 *   pointer-sized slot (slot i at byte offset i * sizeof(void*)).
 *   When called, the closure copies argument i into one block at offset
 *   sum_{j<i} roundup(len_j, sizeof(void*)) and calls Callback.enterPoint(block, total length);
 *   the result is the address of the return value (0: zeros are returned).
 */
#include <jni.h>
#include <ffi.h>
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define UNUSED __attribute__((unused))
#define PTR(a) ((unsigned char *)(intptr_t)(a))
#define FEE "com/jniwrapper/FunctionExecutionException"
#define MAVE "com/jniwrapper/MemoryAccessViolationException"
#define BAD_LAYOUT "Bad parameter layout"

static void throw_(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c)
        (*env)->ThrowNew(env, c, msg);
}

/* ---- descriptor parsing (pure C) ---- */

/* Reads ints spaced `stride` bytes apart; n < 0 means no known end. */
typedef struct {
    const unsigned char *base;
    size_t stride;
    int pos, n, bad;
} reader;

static int next_int(reader *r)
{
    int v = 0;
    if (r->n >= 0 && r->pos >= r->n) {
        r->bad = 1;
        return 0;
    }
    memcpy(&v, r->base + (size_t)r->pos++ * r->stride, sizeof v);
    return v;
}

/* Frees an ffi_type tree; only aggregates are malloc'ed. */
static void free_type(ffi_type *t)
{
    if (!t || t->type != FFI_TYPE_STRUCT)
        return;
    for (ffi_type **e = t->elements; *e; e++)
        free_type(*e);
    free(t);
}

/* Parses one descriptor into an ffi_type (*len = its declared length); NULL on a bad layout. */
static ffi_type *parse_type(reader *r, int allow_void, int *len)
{
    int code = next_int(r), n;
    ffi_type *t;
    *len = 0;
    if (r->bad)
        return NULL;
    if (code == -1 && allow_void)
        return &ffi_type_void;
    *len = next_int(r);
    if (r->bad)
        return NULL;
    switch (code) {
    case 0: return &ffi_type_pointer;
    case 1: return *len == 1 ? &ffi_type_sint8 : *len == 2 ? &ffi_type_sint16
                   : *len == 4 ? &ffi_type_sint32 : NULL;
    case 2: return &ffi_type_sint64;
    case 3: return &ffi_type_float;
    case 4: return &ffi_type_double;
    case 5:
        n = next_int(r);
        if (r->bad || n < 0 || (r->n >= 0 && n > r->n))
            return NULL;
        /* one block: the ffi_type, then its NULL-terminated element array */
        if (!(t = calloc(1, sizeof(ffi_type) + ((size_t)n + 1) * sizeof(ffi_type *))))
            return NULL;
        t->type = FFI_TYPE_STRUCT;
        t->elements = (ffi_type **)(t + 1);
        for (int i = 0, l; i < n; i++)
            if (!(t->elements[i] = parse_type(r, 0, &l))) {
                free_type(t);
                return NULL;
            }
        return t;
    default: return NULL;
    }
}

/* Stores a libffi return value (rv) as rlen bytes at dst, narrowing widened integers. */
#define NARROW(T) { T v = (T)*(ffi_sarg *)rv; memcpy(dst, &v, sizeof v); } break
static void store_return(const ffi_type *t, const void *rv, unsigned char *dst, int rlen)
{
    switch (t->type) {
    case FFI_TYPE_VOID: break;
    case FFI_TYPE_SINT8: NARROW(int8_t);
    case FFI_TYPE_SINT16: NARROW(int16_t);
    case FFI_TYPE_SINT32: NARROW(int32_t);
    default: memcpy(dst, rv, rlen);
    }
}

/* Calls fn as described by layout (nlay ints). Arguments are read at args + argOffset; the
   return value is written to ret. Sets *err_no to errno after the call. Returns an error
   message, or NULL on success. */
static const char *invoke(void *fn, const jint *layout, int nlay, unsigned char *args,
                          unsigned char *ret, int rlen, int *err_no)
{
    reader r = { (const unsigned char *)layout, sizeof(jint), 0, nlay, 0 };
    int argc = next_int(&r), len, i;
    if (r.bad || argc < 0 || argc > nlay)
        return BAD_LAYOUT;
    const char *msg = BAD_LAYOUT;
    ffi_type *rtype, **atypes = calloc((size_t)argc + 1, sizeof *atypes);
    void **avalues = calloc((size_t)argc + 1, sizeof *avalues);
    ffi_cif cif;
    if (!(rtype = parse_type(&r, 1, &len)))
        goto out;
    for (i = 0; i < argc; i++) {
        int off = next_int(&r);
        if (r.bad || !(atypes[i] = parse_type(&r, 0, &len)))
            goto out;
        avalues[i] = args + off;
    }
    msg = "Cannot prepare the call (ffi_prep_cif failed)";
    if (ffi_prep_cif(&cif, FFI_DEFAULT_ABI, (unsigned)argc, rtype, atypes) != FFI_OK)
        goto out;
    /* rvalue buffer: aligned, at least max(len, sizeof(ffi_arg), 16) bytes */
    _Alignas(max_align_t) unsigned char local[64];
    size_t cap = rtype->size > (size_t)rlen ? rtype->size : (size_t)rlen;
    unsigned char *rv = cap <= sizeof local ? local : malloc(cap);
    errno = 0;
    ffi_call(&cif, FFI_FN(fn), rv, avalues);
    *err_no = errno;
    store_return(rtype, rv, ret, rlen);
    if (rv != local)
        free(rv);
    msg = NULL;
out:
    free_type(rtype);
    for (i = 0; i < argc; i++)
        free_type(atypes[i]);
    free(atypes);
    free(avalues);
    return msg;
}

/* ---- callbacks ---- */

typedef struct callback {
    struct callback *next;
    ffi_closure *closure;
    void *code;
    ffi_cif cif;
    ffi_type *rtype, **atypes;
    int argc, rlen, *lens;
    JavaVM *vm;
    jobject self;   /* global ref to the Callback object */
    jclass cls;     /* global ref to the Callback class */
    jmethodID enter;
} callback;

static callback *callbacks;
static pthread_mutex_t callbacks_lock = PTHREAD_MUTEX_INITIALIZER;

/* Stores the value at src (NULL: zeros) as a closure return value; small integers widened. */
#define WIDEN(T) { T v = 0; if (src) memcpy(&v, src, sizeof v); *(ffi_arg *)ret = (ffi_arg)(ffi_sarg)v; } break
static void store_callback_return(const ffi_type *t, void *ret, const void *src, int len)
{
    switch (t->type) {
    case FFI_TYPE_VOID: break;
    case FFI_TYPE_SINT8: WIDEN(int8_t);
    case FFI_TYPE_SINT16: WIDEN(int16_t);
    case FFI_TYPE_SINT32: WIDEN(int32_t);
    default:
        if (src)
            memcpy(ret, src, len);
        else
            memset(ret, 0, len);
    }
}

static size_t slot_size(int len)
{
    return ((size_t)len + sizeof(void *) - 1) / sizeof(void *) * sizeof(void *);
}

/* Closure entry: packs the arguments into one block and hands it to Callback.enterPoint. */
static void callback_handler(ffi_cif *cif UNUSED, void *ret, void **args, void *user_data)
{
    callback *cb = user_data;
    JNIEnv *env;
    int attached = 0;
    size_t total = 0, off = 0;
    if ((*cb->vm)->GetEnv(cb->vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*cb->vm)->AttachCurrentThreadAsDaemon(cb->vm, (void **)&env, NULL);
        attached = 1;
    }
    for (int i = 0; i < cb->argc; i++)
        total += slot_size(cb->lens[i]);
    unsigned char *block = calloc(total ? total : 1, 1);
    for (int i = 0; i < cb->argc; i++) {
        memcpy(block + off, args[i], cb->lens[i]);
        off += slot_size(cb->lens[i]);
    }
    jlong h = (*env)->CallNonvirtualLongMethod(env, cb->self, cb->cls, cb->enter,
                                               (jlong)(intptr_t)block, (jint)total);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    store_callback_return(cb->rtype, ret, h ? PTR(h) : NULL, cb->rlen);
    free(block);
    if (attached)
        (*cb->vm)->DetachCurrentThread(cb->vm);
}

static void free_callback(callback *cb)
{
    if (cb->closure)
        ffi_closure_free(cb->closure);
    free_type(cb->rtype);
    for (int i = 0; i < cb->argc; i++)
        free_type(cb->atypes[i]);
    free(cb->atypes);
    free(cb->lens);
    free(cb);
}

/* Builds the cif and closure from a meta info block (NULL: no arguments, void return). The
   JNI fields are left for the caller. Returns NULL with *err set on failure. */
static callback *build_callback(const void *meta, const char **err)
{
    reader r = { meta, sizeof(void *), 0, -1, 0 };
    callback *cb = calloc(1, sizeof *cb);
    int argc = meta ? next_int(&r) : 0;
    *err = BAD_LAYOUT;
    if (argc < 0)
        goto fail;
    cb->atypes = calloc((size_t)argc + 1, sizeof *cb->atypes);
    cb->lens = calloc((size_t)argc + 1, sizeof *cb->lens);
    cb->rtype = meta ? parse_type(&r, 1, &cb->rlen) : &ffi_type_void;
    if (!cb->rtype)
        goto fail;
    for (; cb->argc < argc; cb->argc++)
        if (!(cb->atypes[cb->argc] = parse_type(&r, 0, &cb->lens[cb->argc])))
            goto fail;
    *err = "Cannot create the callback (libffi failed)";
    if (ffi_prep_cif(&cb->cif, FFI_DEFAULT_ABI, (unsigned)argc, cb->rtype, cb->atypes) != FFI_OK
        || !(cb->closure = ffi_closure_alloc(sizeof(ffi_closure), &cb->code))
        || ffi_prep_closure_loc(cb->closure, &cb->cif, callback_handler, cb, cb->code) != FFI_OK)
        goto fail;
    *err = NULL;
    return cb;
fail:
    free_callback(cb);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Callback_createNativeFunctionInstance(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "com/jniwrapper/Callback");
    jmethodID meta_id = (*env)->GetMethodID(env, cls, "getCallbackMetaInfo", "()J");
    jmethodID enter_id = (*env)->GetMethodID(env, cls, "enterPoint", "(JI)J");
    jlong meta = (*env)->CallNonvirtualLongMethod(env, self, cls, meta_id);
    const char *err;
    if ((*env)->ExceptionCheck(env))
        return 0;
    callback *cb = build_callback(meta ? PTR(meta) : NULL, &err);
    if (!cb) {
        throw_(env, FEE, err);
        return 0;
    }
    (*env)->GetJavaVM(env, &cb->vm);
    cb->self = (*env)->NewGlobalRef(env, self);
    cb->cls = (*env)->NewGlobalRef(env, cls);
    cb->enter = enter_id;
    pthread_mutex_lock(&callbacks_lock);
    cb->next = callbacks;
    callbacks = cb;
    pthread_mutex_unlock(&callbacks_lock);
    return (jlong)(intptr_t)cb->code;
}

JNIEXPORT void JNICALL Java_com_jniwrapper_Callback_releaseNativeFunctionInstance(JNIEnv *env, jclass jc UNUSED,
                                                                                jlong code)
{
    callback *cb = NULL, **p;
    pthread_mutex_lock(&callbacks_lock);
    for (p = &callbacks; *p; p = &(*p)->next)
        if ((*p)->code == PTR(code)) {
            cb = *p;
            *p = cb->next;
            break;
        }
    pthread_mutex_unlock(&callbacks_lock);
    if (!cb)
        return;
    (*env)->DeleteGlobalRef(env, cb->self);
    (*env)->DeleteGlobalRef(env, cb->cls);
    free_callback(cb);
}

/* ---- Function ---- */

static jint call_function(JNIEnv *env, void *fn, jbyteArray data, jint data_off, jint rlen,
                          jintArray layout, jint ret_off)
{
    int err_no = 0;
    if (!fn) {
        throw_(env, FEE, "Function address is 0");
        return 0;
    }
    jint nlay = (*env)->GetArrayLength(env, layout);
    jint *lay = (*env)->GetIntArrayElements(env, layout, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const char *err = invoke(fn, lay, nlay, (unsigned char *)bytes + data_off,
                             (unsigned char *)bytes + ret_off, rlen, &err_no);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    (*env)->ReleaseIntArrayElements(env, layout, lay, JNI_ABORT);
    if (err)
        throw_(env, FEE, err);
    return err_no;
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_Function_invokeCFunc(JNIEnv *env, jclass jc UNUSED, jlong lib UNUSED,
        jlong func, jbyte cc UNUSED, jbyteArray data, jint data_off, jint rlen, jintArray layout, jint ret_off)
{
    return call_function(env, PTR(func), data, data_off, rlen, layout, ret_off);
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_Function_invokeVirtualFunc(JNIEnv *env, jclass jc UNUSED, jlong obj,
        jint index, jbyte cc UNUSED, jbyteArray data, jint data_off, jint rlen, jintArray layout, jint ret_off)
{
    if (!obj) {
        throw_(env, MAVE, "Object address is 0");
        return 0;
    }
    return call_function(env, (*(void ***)PTR(obj))[index], data, data_off, rlen, layout, ret_off);
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Function_loadFunc(JNIEnv *env, jclass jc UNUSED, jlong lib, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    void *f = dlsym(PTR(lib), s);
    if (!f) {
        static const char prefix[] = "Function not found: ";
        char *msg = malloc(sizeof prefix + strlen(s));
        strcpy(msg, prefix);
        strcat(msg, s);
        throw_(env, "com/jniwrapper/NoSuchFunctionException", msg);
        free(msg);
    }
    (*env)->ReleaseStringUTFChars(env, name, s);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL Java_com_jniwrapper_Function_unloadFunc(JNIEnv *env UNUSED, jclass jc UNUSED,
                                                              jlong lib UNUSED, jlong func UNUSED)
{
}

/* ---- Library ---- */

JNIEXPORT jlong JNICALL Java_com_jniwrapper_Library_openLibrary(JNIEnv *env, jclass jc UNUSED, jstring path)
{
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    void *h = dlopen(s, RTLD_NOW);
    if (!h)
        throw_(env, "com/jniwrapper/LibraryNotFoundException", dlerror());
    if (s)
        (*env)->ReleaseStringUTFChars(env, path, s);
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL Java_com_jniwrapper_Library_closeLibrary(JNIEnv *env UNUSED, jclass jc UNUSED, jlong h)
{
    dlclose(PTR(h));
}

/* ---- PlatformContext ---- */

#define SIZE_OF(Name, T, JT) \
    JNIEXPORT JT JNICALL Java_com_jniwrapper_PlatformContext_doGet##Name(JNIEnv *env UNUSED, jclass jc UNUSED) \
    { return (JT)(T); }
SIZE_OF(WideCharLength, sizeof(wchar_t), jint)
SIZE_OF(BoolLength, sizeof(_Bool), jint)
SIZE_OF(PointerLength, sizeof(void *), jint)
SIZE_OF(ShortLength, sizeof(short), jint)
SIZE_OF(IntLength, sizeof(int), jint)
SIZE_OF(LongLength, sizeof(long), jint)
SIZE_OF(FloatLength, sizeof(float), jint)
SIZE_OF(DoubleLength, sizeof(double), jint)
SIZE_OF(LongDoubleLength, sizeof(long double), jint)
SIZE_OF(ParameterAlignment, sizeof(void *), jshort)
SIZE_OF(DefaultStructureAlignment, _Alignof(max_align_t), jshort)
SIZE_OF(DefaultCallingConvention, 1, jbyte)

JNIEXPORT jboolean JNICALL Java_com_jniwrapper_PlatformContext_doIsLittleEndian(JNIEnv *env UNUSED, jclass jc UNUSED)
{
    uint16_t one = 1;
    unsigned char first;
    memcpy(&first, &one, 1);
    return first == 1 ? JNI_TRUE : JNI_FALSE;
}

/* Java double <-> C floating type T as a byte[sizeof(T)] in native byte order. */
#define CONVERT(Name, T) \
    JNIEXPORT jbyteArray JNICALL Java_com_jniwrapper_PlatformContext_convertDoubleTo##Name( \
            JNIEnv *env, jclass jc UNUSED, jdouble d) \
    { \
        T v = (T)d; \
        jbyteArray a = (*env)->NewByteArray(env, sizeof v); \
        if (a) \
            (*env)->SetByteArrayRegion(env, a, 0, sizeof v, (const jbyte *)&v); \
        return a; \
    } \
    JNIEXPORT jdouble JNICALL Java_com_jniwrapper_PlatformContext_convert##Name##ToDouble( \
            JNIEnv *env, jclass jc UNUSED, jbyteArray a) \
    { \
        T v; \
        if (!a || (*env)->GetArrayLength(env, a) < (jint)sizeof v) { \
            throw_(env, "java/lang/IllegalArgumentException", "Array shorter than sizeof(" #T ")"); \
            return 0; \
        } \
        (*env)->GetByteArrayRegion(env, a, 0, sizeof v, (jbyte *)&v); \
        return (jdouble)v; \
    }
CONVERT(CFloat, float)
CONVERT(CDouble, double)
CONVERT(CLongDouble, long double)

JNIEXPORT jint JNICALL Java_com_jniwrapper_PlatformContext_strlen(JNIEnv *env, jclass jc UNUSED, jlong a)
{
    if (!a) {
        throw_(env, MAVE, "Null address");
        return 0;
    }
    return (jint)strlen((const char *)PTR(a));
}

JNIEXPORT jint JNICALL Java_com_jniwrapper_PlatformContext_wcslen(JNIEnv *env, jclass jc UNUSED, jlong a)
{
    if (!a) {
        throw_(env, MAVE, "Null address");
        return 0;
    }
    return (jint)wcslen((const wchar_t *)PTR(a));
}

/* ---- MemoryManager ---- */

JNIEXPORT jlong JNICALL Java_com_jniwrapper_MemoryManager_alloc(JNIEnv *env, jclass jc UNUSED, jint size)
{
    void *p = calloc(size > 0 ? (size_t)size : 1, 1);
    if (!p)
        throw_(env, "java/lang/OutOfMemoryError", "Cannot allocate native memory");
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_jniwrapper_MemoryManager_free(JNIEnv *env UNUSED, jclass jc UNUSED, jlong a)
{
    free(PTR(a));
}

JNIEXPORT jlong JNICALL Java_com_jniwrapper_MemoryManager_realloc(JNIEnv *env UNUSED, jclass jc UNUSED, jlong a,
                                                                 jint size)
{
    return (jlong)(intptr_t)realloc(PTR(a), (size_t)size);
}

JNIEXPORT jobject JNICALL Java_com_jniwrapper_MemoryManager_createBuffer(JNIEnv *env, jclass jc UNUSED, jlong a,
                                                                        jint size)
{
    if (!a && size > 0) {
        throw_(env, MAVE, "Null address");
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, PTR(a), size);
}

/* ---- MemoryManager13: unaligned-safe access at address + offset ---- */

#define CHECK_ADDRESS(a, r) \
    if (!(a)) { \
        throw_(env, MAVE, "Null address"); \
        return r; \
    }
#define READ_WRITE(Name, JT, CT) \
    JNIEXPORT JT JNICALL Java_com_jniwrapper_MemoryManager13_read##Name(JNIEnv *env, jclass jc UNUSED, jlong a, \
                                                                       jint off) \
    { \
        CT v; \
        CHECK_ADDRESS(a, 0) \
        memcpy(&v, PTR(a) + off, sizeof v); \
        return (JT)v; \
    } \
    JNIEXPORT void JNICALL Java_com_jniwrapper_MemoryManager13_write##Name(JNIEnv *env, jclass jc UNUSED, \
                                                                          jlong a, jint off, JT value) \
    { \
        CT v = (CT)value; \
        CHECK_ADDRESS(a, ) \
        memcpy(PTR(a) + off, &v, sizeof v); \
    }
READ_WRITE(Byte, jbyte, int8_t)
READ_WRITE(Int16, jshort, int16_t)
READ_WRITE(Int32, jint, int32_t)
READ_WRITE(Int64, jlong, int64_t)
READ_WRITE(Pointer, jlong, intptr_t)
READ_WRITE(CallbackReference, jlong, intptr_t)

JNIEXPORT void JNICALL Java_com_jniwrapper_MemoryManager13_writeByteArray(JNIEnv *env, jclass jc UNUSED, jlong a,
        jint target_pos, jbyteArray src, jint off, jint len)
{
    CHECK_ADDRESS(a, )
    (*env)->GetByteArrayRegion(env, src, off, len, (jbyte *)(PTR(a) + target_pos));
}

JNIEXPORT void JNICALL Java_com_jniwrapper_MemoryManager13_readByteArray(JNIEnv *env, jclass jc UNUSED, jlong a,
        jint src_pos, jbyteArray dst, jint off, jint len)
{
    CHECK_ADDRESS(a, )
    (*env)->SetByteArrayRegion(env, dst, off, len, (const jbyte *)(PTR(a) + src_pos));
}
