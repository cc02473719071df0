/* native-lib: JPEG compression for com.melvimex.docky.TjCompress, with libturbojpeg.
 * buf holds RGBA_8888 rows rowStride bytes apart, row 0 at index 0 of a direct or heap ByteBuffer
 * (its position is ignored, as with Image.Plane buffers). Both calls set param[0] to the JPEG's size
 * in bytes and param[1] to their own time in ms, and return null when they can't compress. */
#include <jni.h>
#include <stddef.h>
#include <time.h>
#include <turbojpeg.h>

static long long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Compresses rows startRow .. startRow + rows - 1. */
static jbyteArray compress(JNIEnv *env, jobject buf, jint startRow, jint width, jint rowStride,
                           jint rows, jintArray param, jint quality) {
  long long t0 = now_ms();
  if (buf == NULL || width <= 0 || rows <= 0 || startRow < 0 || rowStride < width * 4) return NULL;
  jlong need = (jlong) (startRow + rows - 1) * rowStride + (jlong) width * 4;

  const unsigned char *base;
  jbyteArray backing = NULL;
  jbyte *elems = NULL;
  void *direct = (*env)->GetDirectBufferAddress(env, buf);
  if (direct != NULL) {
    if ((*env)->GetDirectBufferCapacity(env, buf) < need) return NULL;
    base = (const unsigned char *) direct;
  } else {
    jclass cls = (*env)->GetObjectClass(env, buf);
    if (!(*env)->CallBooleanMethod(env, buf, (*env)->GetMethodID(env, cls, "hasArray", "()Z"))) return NULL;
    backing = (jbyteArray) (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, cls, "array", "()[B"));
    jint off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    jint cap = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, cls, "capacity", "()I"));
    if ((*env)->ExceptionCheck(env) || backing == NULL || cap < need) return NULL;
    elems = (*env)->GetByteArrayElements(env, backing, NULL);
    if (elems == NULL) return NULL;
    base = (const unsigned char *) elems + off;
  }

  unsigned char *jpeg = NULL;
  unsigned long jpegSize = 0;
  tjhandle tj = tjInitCompress(); /* one handle per call: the capture and slice threads call at once */
  int rc = tj ? tjCompress2(tj, base + (size_t) startRow * rowStride, width, rowStride, rows, TJPF_RGBA,
                            &jpeg, &jpegSize, TJSAMP_420, quality, TJFLAG_FASTDCT) : -1;
  if (elems) (*env)->ReleaseByteArrayElements(env, backing, elems, JNI_ABORT);
  if (tj) tjDestroy(tj);
  if (rc != 0) {
    if (jpeg) tjFree(jpeg);
    return NULL;
  }
  jbyteArray out = (*env)->NewByteArray(env, (jsize) jpegSize);
  if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) jpegSize, (const jbyte *) jpeg);
  tjFree(jpeg);
  if (param != NULL && (*env)->GetArrayLength(env, param) >= 2) {
    jint p[2] = {(jint) jpegSize, (jint) (now_ms() - t0)};
    (*env)->SetIntArrayRegion(env, param, 0, 2, p);
  }
  return out;
}

/* (buf, width, rowStride, height, param, quality): the whole frame. */
JNIEXPORT jbyteArray JNICALL Java_com_melvimex_docky_TjCompress_compressARGB2JPEG3(
    JNIEnv *env, jclass cls, jobject buf, jint width, jint rowStride, jint height, jintArray param, jint quality) {
  return compress(env, buf, 0, width, rowStride, height, param, quality);
}

/* (buf, startRow, width, rowStride, rows, param, quality): the rows from startRow on. */
JNIEXPORT jbyteArray JNICALL Java_com_melvimex_docky_TjCompress_compressJPEGbyDivision(
    JNIEnv *env, jclass cls, jobject buf, jint startRow, jint width, jint rowStride, jint rows,
    jintArray param, jint quality) {
  return compress(env, buf, startRow, width, rowStride, rows, param, quality);
}
