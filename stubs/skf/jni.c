/*
 * Stand-in for the SKF USB key library, written for this project: the JNI side that 003's
 * JNIService declares, wrapping the SKF functions of skf.c. Integer/Long/Number out-parameters
 * are the caller's objects, whose "value" field is set here. Buffer capacities: an __inout length
 * (name lists, device event) is the Integer's value, an __out one the Java array's length.
 */
#include "skf.h"
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define J(ret, name) JNIEXPORT ret JNICALL Java_com_pelteria_ukeytool_service_JNIService_##name

static int isa(JNIEnv *e, jobject o, const char *cls)
{
	return o && (*e)->IsInstanceOf(e, o, (*e)->FindClass(e, cls));
}

static jlong get(JNIEnv *e, jobject o)
{
	if (isa(e, o, "java/lang/Long"))
		return (*e)->GetLongField(e, o, (*e)->GetFieldID(e, (*e)->FindClass(e, "java/lang/Long"), "value", "J"));
	if (isa(e, o, "java/lang/Integer"))
		return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->FindClass(e, "java/lang/Integer"), "value", "I"));
	return 0;
}

static void set(JNIEnv *e, jobject o, jlong v)
{
	if (isa(e, o, "java/lang/Long"))
		(*e)->SetLongField(e, o, (*e)->GetFieldID(e, (*e)->FindClass(e, "java/lang/Long"), "value", "J"), v);
	else if (isa(e, o, "java/lang/Integer"))
		(*e)->SetIntField(e, o, (*e)->GetFieldID(e, (*e)->FindClass(e, "java/lang/Integer"), "value", "I"), (jint)v);
}

#define H(o) ((HANDLE)(intptr_t)get(env, o))
#define ALEN(a) ((a) ? (ULONG)(*env)->GetArrayLength(env, a) : 0)

/* Copies n bytes of b into the Java array a (bounded by its length) and frees b. */
static void back(JNIEnv *env, jbyteArray a, BYTE *b, ULONG n)
{
	if (a && b)
		(*env)->SetByteArrayRegion(env, a, 0, n < ALEN(a) ? n : ALEN(a), (jbyte *)b);
	free(b);
}

static BYTE *buf(JNIEnv *env, jbyteArray a)
{
	return a ? calloc(1, ALEN(a) + 1) : NULL;
}

/* Name lists and the device event: the Integer carries the capacity in and the length out. */
typedef ULONG (*listfn)(HANDLE, char *, ULONG *);

static jint list(JNIEnv *env, listfn f, HANDLE h, jbyteArray a, jobject size)
{
	BYTE *b = buf(env, a);
	ULONG n = get(env, size);
	if (n > ALEN(a))
		n = ALEN(a);
	ULONG r = f(h, (char *)b, &n);
	back(env, a, b, n);
	set(env, size, n);
	return r;
}

static ULONG enumdev(HANDLE present, char *b, ULONG *n)
{
	return SKF_EnumDev(present != NULL, b, n);
}

static ULONG str2(JNIEnv *env, jstring s1, jstring s2, ULONG (*f)(const char *, const char *, void *), void *ctx)
{
	const char *a = s1 ? (*env)->GetStringUTFChars(env, s1, NULL) : NULL;
	const char *b = s2 ? (*env)->GetStringUTFChars(env, s2, NULL) : NULL;
	ULONG r = f(a, b, ctx);
	if (a)
		(*env)->ReleaseStringUTFChars(env, s1, a);
	if (b)
		(*env)->ReleaseStringUTFChars(env, s2, b);
	return r;
}

J(jint, getPointerBit)(JNIEnv *env, jobject self)
{
	return sizeof(void *);
}

J(jint, SKF_1Transmit)(JNIEnv *env, jobject self, jobject hDev, jbyteArray cmd, jint len, jbyteArray out, jobject retLen)
{
	BYTE *c = buf(env, cmd), *o = buf(env, out);
	ULONG n = ALEN(out);
	if (c)
		(*env)->GetByteArrayRegion(env, cmd, 0, (ULONG)len < ALEN(cmd) ? len : ALEN(cmd), (jbyte *)c);
	ULONG r = SKF_Transmit(H(hDev), c, (ULONG)len < ALEN(cmd) ? len : ALEN(cmd), o, &n);
	free(c);
	back(env, out, o, n);
	set(env, retLen, n);
	return r;
}

J(jint, SKF_1WaitForDevEvent)(JNIEnv *env, jobject self, jbyteArray name, jobject len, jobject event)
{
	BYTE *b = buf(env, name);
	ULONG n = get(env, len), ev = 0;
	if (n > ALEN(name))
		n = ALEN(name);
	ULONG r = SKF_WaitForDevEvent((char *)b, &n, &ev);
	back(env, name, b, n);
	set(env, len, n);
	set(env, event, ev);
	return r;
}

J(jint, SKF_1CancelWaitForDevEvent)(JNIEnv *env, jobject self)
{
	return SKF_CancelWaitForDevEvent();
}

J(jint, SKF_1EnumDev)(JNIEnv *env, jobject self, jboolean present, jbyteArray names, jobject size)
{
	return list(env, enumdev, present ? (HANDLE)1 : NULL, names, size);
}

J(jint, SKF_1EnumApplication)(JNIEnv *env, jobject self, jobject hDev, jbyteArray names, jobject size)
{
	return list(env, SKF_EnumApplication, H(hDev), names, size);
}

J(jint, SKF_1EnumContainer)(JNIEnv *env, jobject self, jobject hApp, jbyteArray names, jobject size)
{
	return list(env, SKF_EnumContainer, H(hApp), names, size);
}

static ULONG connect(const char *name, const char *unused, void *ph)
{
	return SKF_ConnectDev(name, ph);
}

J(jint, SKF_1ConnectDev)(JNIEnv *env, jobject self, jstring name, jobject phDev)
{
	HANDLE h = NULL;
	ULONG r = str2(env, name, NULL, connect, &h);
	set(env, phDev, (intptr_t)h);
	return r;
}

typedef struct { HANDLE h; ULONG type, retry; } Ctx;

static ULONG changepin(const char *o, const char *n, void *p)
{
	Ctx *c = p;
	return SKF_ChangePIN(c->h, c->type, o, n, &c->retry);
}

J(jint, SKF_1ChangePIN)(JNIEnv *env, jobject self, jobject hApp, jint type, jstring oldPin, jstring newPin, jobject retry)
{
	Ctx c = { H(hApp), type, 0 };
	ULONG r = str2(env, oldPin, newPin, changepin, &c);
	set(env, retry, c.retry);
	return r;
}

static ULONG setlabel(const char *l, const char *unused, void *h)
{
	return SKF_SetLabel(h, l);
}

J(jint, SKF_1SetLabel)(JNIEnv *env, jobject self, jobject hDev, jstring label)
{
	return str2(env, label, NULL, setlabel, H(hDev));
}

static ULONG openapp(const char *n, const char *unused, void *p)
{
	Ctx *c = p;
	return SKF_OpenApplication(c->h, n, &c->h);
}

static ULONG opencon(const char *n, const char *unused, void *p)
{
	Ctx *c = p;
	return SKF_OpenContainer(c->h, n, &c->h);
}

J(jint, SKF_1OpenApplication)(JNIEnv *env, jobject self, jobject hDev, jstring name, jobject phApp)
{
	Ctx c = { H(hDev) };
	ULONG r = str2(env, name, NULL, openapp, &c);
	set(env, phApp, r ? 0 : (intptr_t)c.h);
	return r;
}

J(jint, SKF_1OpenContainer)(JNIEnv *env, jobject self, jobject hApp, jstring name, jobject phCon)
{
	Ctx c = { H(hApp) };
	ULONG r = str2(env, name, NULL, opencon, &c);
	set(env, phCon, r ? 0 : (intptr_t)c.h);
	return r;
}

J(jint, SKF_1ExportCertificate)(JNIEnv *env, jobject self, jobject hCon, jint sign, jbyteArray cert, jobject len)
{
	BYTE *b = buf(env, cert);
	ULONG n = ALEN(cert);
	ULONG r = SKF_ExportCertificate(H(hCon), sign, b, &n);
	back(env, cert, b, n);
	set(env, len, n);
	return r;
}

J(jint, SKF_1CloseContainer)(JNIEnv *env, jobject self, jobject h)
{
	return SKF_CloseContainer(H(h));
}

J(jint, SKF_1CloseApplication)(JNIEnv *env, jobject self, jobject h)
{
	return SKF_CloseApplication(H(h));
}

J(jint, SKF_1DisConnectDev)(JNIEnv *env, jobject self, jobject h)
{
	return SKF_DisConnectDev(H(h));
}

J(jint, SKF_1GetDevInfo)(JNIEnv *env, jobject self, jobject hDev, jbyteArray info)
{
	DEVINFO d;
	if (ALEN(info) < sizeof d)
		return SAR_BUFFER_TOO_SMALL;
	ULONG r = SKF_GetDevInfo(H(hDev), &d);
	if (!r)
		(*env)->SetByteArrayRegion(env, info, 0, sizeof d, (jbyte *)&d);
	return r;
}
