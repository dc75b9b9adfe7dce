/*
 * Stand-in for liblpsolve55j, the JNI glue of lp_solve's Java wrapper (com.datumbox:lpsolve), which
 * no registry serves. Only the native methods of lpsolve.LpSolve that LpSolveSolver reaches are
 * written; they call Debian's lp_solve engine (liblpsolve55). Built by stubs/build-lpsolve55j.sh.
 */
#include <stdint.h>
#include <jni.h>
#include <lp_lib.h>

static JavaVM *jvm;
static jclass lpSolveClass, versionInfoClass, exceptionClass;
static jfieldID lpField, logListenerField, logUserhandleField;
static jmethodID constructor, getLpMethod, removeLpMethod, versionInfoConstructor, logfuncMethod;

static lprec *lpOf(JNIEnv *env, jobject obj) {
  return (lprec *) (intptr_t) (*env)->GetLongField(env, obj, lpField);
}

static void throwUnless(JNIEnv *env, MYBOOL ok, const char *what) {
  if (!ok)
    (*env)->ThrowNew(env, exceptionClass, what);
}

/* Runs from the class initializer before lpMap exists: only look things up here. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_init(JNIEnv *env, jclass cls) {
  jclass listener;
  (*env)->GetJavaVM(env, &jvm);
  lpSolveClass = (*env)->NewGlobalRef(env, cls);
  versionInfoClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "lpsolve/VersionInfo"));
  exceptionClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "lpsolve/LpSolveException"));
  listener = (*env)->FindClass(env, "lpsolve/LogListener");
  lpField = (*env)->GetFieldID(env, cls, "lp", "J");
  logListenerField = (*env)->GetFieldID(env, cls, "logListener", "Llpsolve/LogListener;");
  logUserhandleField = (*env)->GetFieldID(env, cls, "logUserhandle", "Ljava/lang/Object;");
  constructor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
  getLpMethod = (*env)->GetStaticMethodID(env, cls, "getLp", "(J)Llpsolve/LpSolve;");
  removeLpMethod = (*env)->GetStaticMethodID(env, cls, "removeLp", "(J)V");
  versionInfoConstructor = (*env)->GetMethodID(env, versionInfoClass, "<init>", "(IIII)V");
  logfuncMethod = (*env)->GetMethodID(env, listener, "logfunc",
      "(Llpsolve/LpSolve;Ljava/lang/Object;Ljava/lang/String;)V");
}

JNIEXPORT jobject JNICALL Java_lpsolve_LpSolve_makeLp(JNIEnv *env, jclass cls, jint rows, jint columns) {
  lprec *lp = make_lp(rows, columns);
  if (lp == NULL) {
    (*env)->ThrowNew(env, exceptionClass, "make_lp failed");
    return NULL;
  }
  return (*env)->NewObject(env, cls, constructor, (jlong) (intptr_t) lp);
}

JNIEXPORT jobject JNICALL Java_lpsolve_LpSolve_lpSolveVersion(JNIEnv *env, jclass cls) {
  int major, minor, release, build;
  lp_solve_version(&major, &minor, &release, &build);
  return (*env)->NewObject(env, versionInfoClass, versionInfoConstructor, major, minor, release, build);
}

/* lp_solve calls this on the solving thread; the Java object is found through static getLp. */
static void __WINAPI logfunction(lprec *lp, void *userhandle, char *buf) {
  JNIEnv *env;
  jobject obj, listener, handle, string;
  if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK || (*env)->ExceptionCheck(env))
    return;
  obj = (*env)->CallStaticObjectMethod(env, lpSolveClass, getLpMethod, (jlong) (intptr_t) lp);
  if (obj == NULL || (*env)->ExceptionCheck(env))
    return;
  listener = (*env)->GetObjectField(env, obj, logListenerField);
  handle = (*env)->GetObjectField(env, obj, logUserhandleField);
  string = (*env)->NewStringUTF(env, buf);
  if (listener != NULL && string != NULL)
    (*env)->CallVoidMethod(env, listener, logfuncMethod, obj, handle, string);
  (*env)->DeleteLocalRef(env, string);
  (*env)->DeleteLocalRef(env, handle);
  (*env)->DeleteLocalRef(env, listener);
  (*env)->DeleteLocalRef(env, obj);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_registerLogfunc(JNIEnv *env, jobject obj) {
  jobject listener = (*env)->GetObjectField(env, obj, logListenerField);
  put_logfunc(lpOf(env, obj), listener != NULL ? logfunction : NULL, NULL);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setOutputfile(JNIEnv *env, jobject obj, jstring filename) {
  const char *name = filename != NULL ? (*env)->GetStringUTFChars(env, filename, NULL) : NULL;
  MYBOOL ok = set_outputfile(lpOf(env, obj), (char *) name);
  if (name != NULL)
    (*env)->ReleaseStringUTFChars(env, filename, name);
  throwUnless(env, ok, "set_outputfile failed");
}

JNIEXPORT jboolean JNICALL Java_lpsolve_LpSolve_setAddRowmode(JNIEnv *env, jobject obj, jboolean turnon) {
  return set_add_rowmode(lpOf(env, obj), turnon ? TRUE : FALSE) ? JNI_TRUE : JNI_FALSE;
}

/* Copies the Java arrays for one call of set_obj_fnex (constrType < 0) or add_constraintex. */
static void sparseRow(JNIEnv *env, jobject obj, jint count, jdoubleArray row, jintArray colno,
    int constrType, jdouble rh) {
  jdouble *values = (*env)->GetDoubleArrayElements(env, row, NULL);
  jint *columns = (*env)->GetIntArrayElements(env, colno, NULL);
  MYBOOL ok;
  if (constrType < 0)
    ok = set_obj_fnex(lpOf(env, obj), count, values, (int *) columns);
  else
    ok = add_constraintex(lpOf(env, obj), count, values, (int *) columns, constrType, rh);
  (*env)->ReleaseIntArrayElements(env, colno, columns, JNI_ABORT);
  (*env)->ReleaseDoubleArrayElements(env, row, values, JNI_ABORT);
  throwUnless(env, ok, constrType < 0 ? "set_obj_fnex failed" : "add_constraintex failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setObjFnex(JNIEnv *env, jobject obj, jint count,
    jdoubleArray row, jintArray colno) {
  sparseRow(env, obj, count, row, colno, -1, 0);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_addConstraintex(JNIEnv *env, jobject obj, jint count,
    jdoubleArray row, jintArray colno, jint constrType, jdouble rh) {
  sparseRow(env, obj, count, row, colno, constrType, rh);
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setMaxim(JNIEnv *env, jobject obj) {
  set_maxim(lpOf(env, obj));
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setBinary(JNIEnv *env, jobject obj, jint column, jboolean binary) {
  throwUnless(env, set_binary(lpOf(env, obj), column, binary ? TRUE : FALSE), "set_binary failed");
}

JNIEXPORT void JNICALL Java_lpsolve_LpSolve_setInt(JNIEnv *env, jobject obj, jint column, jboolean isInt) {
  throwUnless(env, set_int(lpOf(env, obj), column, isInt ? TRUE : FALSE), "set_int failed");
}

JNIEXPORT jint JNICALL Java_lpsolve_LpSolve_solve(JNIEnv *env, jobject obj) {
  return solve(lpOf(env, obj));
}

/* Fills as many entries of var as there are columns and var has room for. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_getVariables(JNIEnv *env, jobject obj, jdoubleArray var) {
  lprec *lp = lpOf(env, obj);
  REAL *values;
  jsize count = (*env)->GetArrayLength(env, var);
  if (!get_ptr_variables(lp, &values)) {
    (*env)->ThrowNew(env, exceptionClass, "get_variables failed");
    return;
  }
  if (count > get_Ncolumns(lp))
    count = get_Ncolumns(lp);
  (*env)->SetDoubleArrayRegion(env, var, 0, count, values);
}

/* Forgets the object in lpMap and zeroes lp, so that the finalizer does not delete it again. */
JNIEXPORT void JNICALL Java_lpsolve_LpSolve_deleteLp(JNIEnv *env, jobject obj) {
  jlong handle = (*env)->GetLongField(env, obj, lpField);
  if (handle == 0)
    return;
  (*env)->CallStaticVoidMethod(env, lpSolveClass, removeLpMethod, handle);
  if ((*env)->ExceptionCheck(env))
    return;
  delete_lp((lprec *) (intptr_t) handle);
  (*env)->SetLongField(env, obj, lpField, 0);
}
