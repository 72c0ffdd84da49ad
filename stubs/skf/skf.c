/*
 * Stand-in for the SKF USB key library, written for this project: a soft USB key. Devices are
 * folders under $SKF_ROOT (default ~/.skfkeys); see README.md for the layout. Results are real,
 * computed with OpenSSL 3 (SM2, RSA, SM4; SM4 also stands in for SM1, which OpenSSL lacks).
 * Only the functions the project's Java code calls are here.
 */
#include "skf.h"
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

enum { DEV = 1, APP, CON, KEY };
typedef struct H {
	struct H *next, *app;
	int kind, user, admin, authed, rndlen, pad;
	ULONG alg;
	BYTE rnd[16], key[16], iv[16];
	char path[PATH_MAX];
} H;

static H *live;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static HANDLE hnew(int kind, const char *path, HANDLE *out)
{
	H *h = calloc(1, sizeof *h);
	h->kind = kind;
	snprintf(h->path, sizeof h->path, "%s", path);
	pthread_mutex_lock(&mu);
	h->next = live;
	live = h;
	pthread_mutex_unlock(&mu);
	return *out = h;
}

static H *hget(HANDLE h, int kind)
{
	H *p;
	pthread_mutex_lock(&mu);
	for (p = live; p && p != h; p = p->next);
	pthread_mutex_unlock(&mu);
	return p && p->kind == kind ? p : NULL;
}

static ULONG hclose(HANDLE h, int kind)
{
	H **pp;
	pthread_mutex_lock(&mu);
	for (pp = &live; *pp && *pp != h; pp = &(*pp)->next);
	H *p = *pp;
	if (p && p->kind == kind)
		*pp = p->next;
	pthread_mutex_unlock(&mu);
	if (!p || p->kind != kind)
		return SAR_INVALIDHANDLEERR;
	free(p);
	return SAR_OK;
}

#define GET(v, h, k) H *v = hget(h, k); if (!v) return SAR_INVALIDHANDLEERR

static const char *root(void)
{
	static char r[PATH_MAX];
	const char *e = getenv("SKF_ROOT");
	if (e && *e)
		return e;
	snprintf(r, sizeof r, "%s/.skfkeys", getenv("HOME") ? getenv("HOME") : "/tmp");
	return r;
}

/* A name is one path element; a device, application, container or file name. */
static int okname(const char *s, size_t max)
{
	return s && *s && *s != '.' && !strchr(s, '/') && strlen(s) <= max;
}

static char *pj(char *out, const char *a, const char *b)
{
	snprintf(out, PATH_MAX, "%s/%s", a, b);
	return out;
}

static int isdir(const char *p)
{
	struct stat st;
	return !stat(p, &st) && S_ISDIR(st.st_mode);
}

/* Reads a small text file into b, without its trailing newline; -1 when missing. */
static int rd(const char *dir, const char *name, char *b, int cap)
{
	char p[PATH_MAX];
	FILE *f = fopen(pj(p, dir, name), "r");
	if (!f)
		return -1;
	int n = fread(b, 1, cap - 1, f);
	fclose(f);
	while (n > 0 && (b[n - 1] == '\n' || b[n - 1] == '\r'))
		n--;
	b[n] = 0;
	return n;
}

static int wr(const char *dir, const char *name, const char *s)
{
	char p[PATH_MAX];
	FILE *f = fopen(pj(p, dir, name), "w");
	if (!f)
		return -1;
	fprintf(f, "%s\n", s);
	return fclose(f);
}

static int cmp(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Sorted NUL-separated names (folders or plain files) ending with an extra NUL; "\0\0" when
 * empty. A NULL buffer asks for the size. */
static ULONG names(const char *dir, int dirs, char *buf, ULONG *size)
{
	char *v[256], p[PATH_MAX];
	int n = 0;
	ULONG need = 1, r = SAR_OK;
	struct dirent *e;
	DIR *d = opendir(dir);
	if (!size)
		return SAR_INVALIDPARAMERR;
	while (d && n < 256 && (e = readdir(d)))
		if (e->d_name[0] != '.' && isdir(pj(p, dir, e->d_name)) == dirs) {
			v[n++] = strdup(e->d_name);
			need += strlen(e->d_name) + 1;
		}
	if (d)
		closedir(d);
	qsort(v, n, sizeof *v, cmp);
	if (!n)
		need = 2;
	if (buf && *size < need)
		r = SAR_BUFFER_TOO_SMALL;
	else if (buf) {
		char *q = buf;
		for (int i = 0; i < n; i++)
			q = stpcpy(q, v[i]) + 1;
		memset(q, 0, buf + need - q);
	}
	for (int i = 0; i < n; i++)
		free(v[i]);
	*size = need;
	return r;
}

/* ---- devices ---- */

ULONG SKF_EnumDev(BOOL bPresent, char *szNameList, ULONG *pulSize)
{
	return names(root(), 1, szNameList, pulSize);
}

ULONG SKF_ConnectDev(const char *szName, HANDLE *phDev)
{
	char p[PATH_MAX];
	if (!okname(szName, 255) || !phDev)
		return SAR_INVALIDPARAMERR;
	if (!isdir(pj(p, root(), szName)))
		return SAR_DEVICE_REMOVED;
	hnew(DEV, p, phDev);
	return SAR_OK;
}

ULONG SKF_DisConnectDev(HANDLE hDev)
{
	return hclose(hDev, DEV);
}

/* The 4-byte version file (hex): hardware major/minor, firmware major/minor. */
static void version(H *d, BYTE v[4])
{
	char b[64];
	unsigned x[4] = { 1, 0, 1, 0 };
	if (rd(d->path, "version", b, sizeof b) > 0)
		sscanf(b, "%2x%2x%2x%2x", &x[0], &x[1], &x[2], &x[3]);
	for (int i = 0; i < 4; i++)
		v[i] = x[i];
}

static void field(H *d, const char *name, char *f, size_t n)
{
	char b[256];
	if (rd(d->path, name, b, sizeof b) >= 0)
		strncpy(f, b, n);
}

ULONG SKF_GetDevInfo(HANDLE hDev, DEVINFO *pInfo)
{
	GET(d, hDev, DEV);
	BYTE v[4];
	if (!pInfo)
		return SAR_INVALIDPARAMERR;
	if (!isdir(d->path))
		return SAR_DEVICE_REMOVED;
	memset(pInfo, 0, sizeof *pInfo);
	pInfo->Version.major = 1;
	field(d, "manufacturer", pInfo->Manufacturer, 64);
	field(d, "issuer", pInfo->Issuer, 64);
	field(d, "label", pInfo->Label, 32);
	field(d, "serial", pInfo->SerialNumber, 32);
	version(d, v);
	pInfo->HWVersion.major = v[0];
	pInfo->HWVersion.minor = v[1];
	pInfo->FirmwareVersion.major = v[2];
	pInfo->FirmwareVersion.minor = v[3];
	pInfo->AlgSymCap = SGD_SM1_ECB | SGD_SM4_ECB | SGD_SM4_CBC;
	pInfo->AlgAsymCap = 0x00010000 | 0x00020100 | 0x00020400;
	pInfo->AlgHashCap = 1 | 2 | 4;
	pInfo->DevAuthAlgId = SGD_SM1_ECB;
	pInfo->TotalSpace = pInfo->FreeSpace = 1 << 20;
	pInfo->MaxECCBufferSize = pInfo->MaxBufferSize = 4096;
	return SAR_OK;
}

ULONG SKF_SetLabel(HANDLE hDev, const char *szLabel)
{
	GET(d, hDev, DEV);
	if (!szLabel || strlen(szLabel) > 32 || strchr(szLabel, '\n'))
		return SAR_INVALIDPARAMERR;
	return wr(d->path, "label", szLabel) ? SAR_WRITEFILEERR : SAR_OK;
}

/* Only the COS version query B0 62 00 00 04 is answered: the 4 bytes of the version file. */
ULONG SKF_Transmit(HANDLE hDev, BYTE *pbCommand, ULONG ulCommandLen, BYTE *pbData, ULONG *pulDataLen)
{
	GET(d, hDev, DEV);
	static const BYTE q[5] = { 0xB0, 0x62, 0x00, 0x00, 0x04 };
	if (!pbCommand || !pulDataLen)
		return SAR_INVALIDPARAMERR;
	if (ulCommandLen != 5 || memcmp(pbCommand, q, 5))
		return SAR_NOTSUPPORTYETERR;
	ULONG cap = *pulDataLen;
	*pulDataLen = 4;
	if (!pbData)
		return SAR_OK;
	if (cap < 4)
		return SAR_BUFFER_TOO_SMALL;
	version(d, pbData);
	return SAR_OK;
}

ULONG SKF_GenRandom(HANDLE hDev, BYTE *pbRandom, ULONG ulRandomLen)
{
	GET(d, hDev, DEV);
	if (!pbRandom || RAND_bytes(pbRandom, ulRandomLen) != 1)
		return SAR_GENRANDERR;
	d->rndlen = ulRandomLen < 16 ? ulRandomLen : 16;
	memcpy(d->rnd, pbRandom, d->rndlen);
	return SAR_OK;
}

/* One-shot SM4 (ECB or CBC) of in; pad is PKCS#5 padding on/off. Returns the output length. */
static int sm4(int enc, int cbc, const BYTE *key, const BYTE *iv, int pad, const BYTE *in, int n, BYTE *out)
{
	int a = 0, b = 0;
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	int ok = EVP_CipherInit_ex(c, cbc ? EVP_sm4_cbc() : EVP_sm4_ecb(), NULL, key, iv, enc)
		&& EVP_CIPHER_CTX_set_padding(c, pad) && EVP_CipherUpdate(c, out, &a, in, n)
		&& EVP_CipherFinal_ex(c, out + a, &b);
	EVP_CIPHER_CTX_free(c);
	return ok ? a + b : -1;
}

/* The device authentication key: the authkey file (32 hex digits), zeros when absent. */
ULONG SKF_DevAuth(HANDLE hDev, BYTE *pbAuthData, ULONG ulLen)
{
	GET(d, hDev, DEV);
	BYTE key[16] = { 0 }, plain[16] = { 0 }, exp[16];
	char b[64];
	unsigned x;
	if (rd(d->path, "authkey", b, sizeof b) == 32)
		for (int i = 0; i < 16 && sscanf(b + 2 * i, "%2x", &x) == 1; i++)
			key[i] = x;
	memcpy(plain, d->rnd, d->rndlen);
	if (!pbAuthData || ulLen != 16 || !d->rndlen || sm4(1, 0, key, NULL, 0, plain, 16, exp) != 16
	    || memcmp(exp, pbAuthData, 16))
		return SAR_FAIL;
	d->rndlen = 0;
	d->authed = 1;
	return SAR_OK;
}

/* ---- session keys ---- */

ULONG SKF_SetSymmKey(HANDLE hDev, BYTE *pbKey, ULONG ulAlgID, HANDLE *phKey)
{
	GET(d, hDev, DEV);
	if (!pbKey || !phKey)
		return SAR_INVALIDPARAMERR;
	if (ulAlgID != SGD_SM1_ECB && ulAlgID != SGD_SM1_CBC && ulAlgID != SGD_SM4_ECB && ulAlgID != SGD_SM4_CBC)
		return SAR_NOTSUPPORTYETERR;
	H *k = hnew(KEY, d->path, phKey);
	k->alg = ulAlgID;
	memcpy(k->key, pbKey, 16);
	return SAR_OK;
}

ULONG SKF_EncryptInit(HANDLE hKey, BLOCKCIPHERPARAM p)
{
	GET(k, hKey, KEY);
	memset(k->iv, 0, 16);
	memcpy(k->iv, p.IV, p.IVLen > 0 && p.IVLen < 16 ? p.IVLen : 16);
	k->pad = p.PaddingType != 0;
	k->authed = 1;
	return SAR_OK;
}

ULONG SKF_Encrypt(HANDLE hKey, BYTE *pbData, ULONG ulDataLen, BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
	GET(k, hKey, KEY);
	ULONG need = k->pad ? (ulDataLen / 16 + 1) * 16 : ulDataLen;
	if (!k->authed)
		return SAR_NOTINITIALIZEERR;
	if (!pbData || !pulEncryptedLen)
		return SAR_INVALIDPARAMERR;
	if (!k->pad && ulDataLen % 16)
		return SAR_INDATALENERR;
	if (!pbEncryptedData || *pulEncryptedLen < need) {
		*pulEncryptedLen = need;
		return pbEncryptedData ? SAR_BUFFER_TOO_SMALL : SAR_OK;
	}
	int n = sm4(1, (k->alg & 0xF) == 2, k->key, k->iv, k->pad, pbData, ulDataLen, pbEncryptedData);
	if (n < 0)
		return SAR_FAIL;
	*pulEncryptedLen = n;
	return SAR_OK;
}

ULONG SKF_CloseHandle(HANDLE hHandle)
{
	return hclose(hHandle, KEY);
}

/* ---- applications and PINs ---- */

ULONG SKF_EnumApplication(HANDLE hDev, char *szAppName, ULONG *pulSize)
{
	GET(d, hDev, DEV);
	return names(d->path, 1, szAppName, pulSize);
}

ULONG SKF_OpenApplication(HANDLE hDev, const char *szAppName, HANDLE *phApplication)
{
	GET(d, hDev, DEV);
	char p[PATH_MAX];
	if (!okname(szAppName, 32) || !phApplication)
		return SAR_INVALIDPARAMERR;
	if (!isdir(pj(p, d->path, szAppName)))
		return SAR_APPLICATION_NOT_EXISTS;
	hnew(APP, p, phApplication);
	return SAR_OK;
}

ULONG SKF_CloseApplication(HANDLE hApplication)
{
	return hclose(hApplication, APP);
}

/* A PIN file holds one line: "PIN max-retries retries-left is-default". */
typedef struct { char pin[64]; unsigned max, left, def; } PIN;

static const char *pinfile(ULONG type)
{
	return type == USER_TYPE ? "user.pin" : "admin.pin";
}

static int pinload(H *a, ULONG type, PIN *p)
{
	char b[256];
	return type <= USER_TYPE && rd(a->path, pinfile(type), b, sizeof b) > 0
		&& sscanf(b, "%63s %u %u %u", p->pin, &p->max, &p->left, &p->def) == 4;
}

static void pinsave(H *a, ULONG type, PIN *p)
{
	char b[256];
	snprintf(b, sizeof b, "%s %u %u %u", p->pin, p->max, p->left, p->def);
	wr(a->path, pinfile(type), b);
}

/* Checks a PIN and counts a wrong one; bad is the code for a wrong PIN (and a locked one, unless
 * it is SAR_PIN_INCORRECT, where a locked PIN gives SAR_PIN_LOCKED). */
static ULONG pincheck(H *a, ULONG type, const char *pin, ULONG *retry, ULONG bad, PIN *p)
{
	ULONG dummy;
	if (!retry)
		retry = &dummy;
	if (!pin)
		return SAR_INVALIDPARAMERR;
	if (!pinload(a, type, p))
		return SAR_USER_TYPE_INVALID;
	if (!p->left) {
		*retry = 0;
		return bad == SAR_PIN_INCORRECT ? SAR_PIN_LOCKED : bad;
	}
	if (strcmp(pin, p->pin)) {
		*retry = --p->left;
		pinsave(a, type, p);
		if (type == USER_TYPE)
			a->user = 0;
		else
			a->admin = 0;
		return bad;
	}
	*retry = p->left = p->max;
	pinsave(a, type, p);
	if (type == USER_TYPE)
		a->user = 1;
	else
		a->admin = 1;
	return SAR_OK;
}

ULONG SKF_VerifyPIN(HANDLE hApplication, ULONG ulPINType, const char *szPIN, ULONG *pulRetryCount)
{
	GET(a, hApplication, APP);
	PIN p;
	return pincheck(a, ulPINType, szPIN, pulRetryCount, SAR_PIN_INCORRECT, &p);
}

/* A wrong old PIN gives 0x0A000001 with the retries left (0 when locked), as the tool expects. */
ULONG SKF_ChangePIN(HANDLE hApplication, ULONG ulPINType, const char *szOldPin, const char *szNewPin,
		ULONG *pulRetryCount)
{
	GET(a, hApplication, APP);
	PIN p;
	if (!szNewPin || !*szNewPin || strlen(szNewPin) > 63 || strpbrk(szNewPin, " \t\n"))
		return SAR_PIN_LEN_RANGE;
	ULONG r = pincheck(a, ulPINType, szOldPin, pulRetryCount, SAR_FAIL, &p);
	if (r)
		return r;
	snprintf(p.pin, sizeof p.pin, "%s", szNewPin);
	p.def = 0;
	pinsave(a, ulPINType, &p);
	return SAR_OK;
}

ULONG SKF_GetPINInfo(HANDLE hApplication, ULONG ulPINType, ULONG *pulMaxRetryCount,
		ULONG *pulRemainRetryCount, BOOL *pbDefaultPin)
{
	GET(a, hApplication, APP);
	PIN p;
	if (!pulMaxRetryCount || !pulRemainRetryCount || !pbDefaultPin)
		return SAR_INVALIDPARAMERR;
	if (!pinload(a, ulPINType, &p))
		return SAR_USER_TYPE_INVALID;
	*pulMaxRetryCount = p.max;
	*pulRemainRetryCount = p.left;
	*pbDefaultPin = p.def != 0;
	return SAR_OK;
}

/* Needs SKF_DevAuth on the device handle first. */
ULONG SKF_CreateApplication(HANDLE hDev, const char *szAppName, const char *szAdminPin,
		ULONG dwAdminPinRetryCount, const char *szUserPin, ULONG dwUserPinRetryCount,
		ULONG dwCreateFileRights, HANDLE *phApplication)
{
	GET(d, hDev, DEV);
	char p[PATH_MAX], q[PATH_MAX];
	PIN pin = { "", 0, 0, 1 };
	H a;
	if (!okname(szAppName, 32) || !szAdminPin || !szUserPin || !*szAdminPin || !*szUserPin
	    || strlen(szAdminPin) > 63 || strlen(szUserPin) > 63 || strpbrk(szAdminPin, " \t\n")
	    || strpbrk(szUserPin, " \t\n") || !phApplication)
		return SAR_INVALIDPARAMERR;
	if (!d->authed)
		return SAR_FAIL;
	if (mkdir(pj(p, d->path, szAppName), 0700))
		return isdir(p) ? SAR_APPLICATION_EXISTS : SAR_FILEERR;
	mkdir(pj(q, p, "files"), 0700);
	mkdir(pj(q, p, "containers"), 0700);
	snprintf(a.path, sizeof a.path, "%s", p);
	snprintf(pin.pin, sizeof pin.pin, "%s", szAdminPin);
	pin.max = pin.left = dwAdminPinRetryCount;
	pinsave(&a, ADMIN_TYPE, &pin);
	snprintf(pin.pin, sizeof pin.pin, "%s", szUserPin);
	pin.max = pin.left = dwUserPinRetryCount;
	pinsave(&a, USER_TYPE, &pin);
	hnew(APP, p, phApplication);
	return SAR_OK;
}

/* ---- files: files/NAME holds the data, files/.NAME the read and write rights ---- */

static int allowed(H *a, long r)
{
	return r == SECURE_ANYONE_ACCOUNT || ((r & SECURE_USER_ACCOUNT) && a->user)
		|| ((r & SECURE_ADM_ACCOUNT) && a->admin);
}

/* Fills the data path, size and rights of an existing file. */
static int finfo(H *a, const char *name, char *path, FILEATTRIBUTE *fa)
{
	char dir[PATH_MAX], b[64], r[PATH_MAX];
	struct stat st;
	if (!okname(name, 32))
		return 0;
	pj(dir, a->path, "files");
	if (stat(pj(path, dir, name), &st) || !S_ISREG(st.st_mode))
		return 0;
	memset(fa, 0, sizeof *fa);
	strncpy(fa->FileName, name, 32);
	fa->FileSize = st.st_size;
	fa->ReadRights = fa->WriteRights = SECURE_ANYONE_ACCOUNT;
	snprintf(r, sizeof r, ".%s", name);
	if (rd(dir, r, b, sizeof b) > 0)
		sscanf(b, "%ld %ld", &fa->ReadRights, &fa->WriteRights);
	return 1;
}

ULONG SKF_CreateFile(HANDLE hApplication, const char *szFileName, ULONG ulFileSize, ULONG ulReadRights,
		ULONG ulWriteRights)
{
	GET(a, hApplication, APP);
	char dir[PATH_MAX], p[PATH_MAX], r[64];
	if (!okname(szFileName, 32) || ulFileSize > (1 << 20))
		return SAR_INVALIDPARAMERR;
	if (!a->user && !a->admin)
		return SAR_USER_NOT_LOGGED_IN;
	mkdir(pj(dir, a->path, "files"), 0700);
	int fd = open(pj(p, dir, szFileName), O_WRONLY | O_CREAT | O_EXCL, 0600);
	if (fd < 0)
		return errno == EEXIST ? SAR_FILE_ALREADY_EXIST : SAR_FILEERR;
	int bad = ftruncate(fd, ulFileSize);
	close(fd);
	snprintf(p, sizeof p, ".%s", szFileName);
	snprintf(r, sizeof r, "%u %u", ulReadRights, ulWriteRights);
	return bad || wr(dir, p, r) ? SAR_FILEERR : SAR_OK;
}

ULONG SKF_DeleteFile(HANDLE hApplication, const char *szFileName)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX], r[PATH_MAX];
	FILEATTRIBUTE fa;
	if (!finfo(a, szFileName, p, &fa))
		return SAR_FILE_NOT_EXIST;
	if (!allowed(a, fa.WriteRights))
		return SAR_USER_NOT_LOGGED_IN;
	snprintf(r, sizeof r, "%s/files/.%s", a->path, szFileName);
	unlink(r);
	return unlink(p) ? SAR_FILEERR : SAR_OK;
}

ULONG SKF_EnumFiles(HANDLE hApplication, char *szFileList, ULONG *pulSize)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX];
	return names(pj(p, a->path, "files"), 0, szFileList, pulSize);
}

ULONG SKF_GetFileInfo(HANDLE hApplication, const char *szFileName, FILEATTRIBUTE *pFileInfo)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX];
	if (!pFileInfo)
		return SAR_INVALIDPARAMERR;
	return finfo(a, szFileName, p, pFileInfo) ? SAR_OK : SAR_FILE_NOT_EXIST;
}

ULONG SKF_ReadFile(HANDLE hApplication, const char *szFileName, ULONG ulOffset, ULONG ulSize,
		BYTE *pbOutData, ULONG *pulOutLen)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX];
	FILEATTRIBUTE fa;
	if (!pulOutLen)
		return SAR_INVALIDPARAMERR;
	if (!finfo(a, szFileName, p, &fa))
		return SAR_FILE_NOT_EXIST;
	if (!allowed(a, fa.ReadRights))
		return SAR_USER_NOT_LOGGED_IN;
	if (ulOffset > fa.FileSize)
		return SAR_INDATALENERR;
	ULONG n = fa.FileSize - ulOffset < ulSize ? fa.FileSize - ulOffset : ulSize;
	if (!pbOutData || *pulOutLen < n) {
		*pulOutLen = n;
		return pbOutData ? SAR_BUFFER_TOO_SMALL : SAR_OK;
	}
	int fd = open(p, O_RDONLY);
	ssize_t got = fd < 0 ? -1 : pread(fd, pbOutData, n, ulOffset);
	if (fd >= 0)
		close(fd);
	if (got != (ssize_t)n)
		return SAR_READFILEERR;
	*pulOutLen = n;
	return SAR_OK;
}

ULONG SKF_WriteFile(HANDLE hApplication, const char *szFileName, ULONG ulOffset, BYTE *pbData, ULONG ulSize)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX];
	FILEATTRIBUTE fa;
	if (!pbData && ulSize)
		return SAR_INVALIDPARAMERR;
	if (!finfo(a, szFileName, p, &fa))
		return SAR_FILE_NOT_EXIST;
	if (!allowed(a, fa.WriteRights))
		return SAR_USER_NOT_LOGGED_IN;
	if ((long)ulOffset + ulSize > fa.FileSize)
		return SAR_INDATALENERR;
	int fd = open(p, O_WRONLY);
	ssize_t put = fd < 0 ? -1 : pwrite(fd, pbData, ulSize, ulOffset);
	if (fd >= 0)
		close(fd);
	return put == (ssize_t)ulSize ? SAR_OK : SAR_WRITEFILEERR;
}

/* ---- containers: containers/NAME/{sign,enc}.{key,crt}, PEM ---- */

ULONG SKF_EnumContainer(HANDLE hApplication, char *szContainerName, ULONG *pulSize)
{
	GET(a, hApplication, APP);
	char p[PATH_MAX];
	return names(pj(p, a->path, "containers"), 1, szContainerName, pulSize);
}

static ULONG opencon(H *a, const char *name, HANDLE *ph, int create)
{
	char p[PATH_MAX], q[PATH_MAX];
	if (!okname(name, 64) || !ph)
		return SAR_INVALIDPARAMERR;
	pj(p, pj(q, a->path, "containers"), name);
	if (create) {
		if (!a->user)
			return SAR_USER_NOT_LOGGED_IN;
		mkdir(q, 0700);
		if (mkdir(p, 0700))
			return SAR_FAIL;
	} else if (!isdir(p))
		return SAR_FAIL;
	((H *)hnew(CON, p, ph))->app = a;
	return SAR_OK;
}

ULONG SKF_OpenContainer(HANDLE hApplication, const char *szContainerName, HANDLE *phContainer)
{
	GET(a, hApplication, APP);
	return opencon(a, szContainerName, phContainer, 0);
}

ULONG SKF_CreateContainer(HANDLE hApplication, const char *szContainerName, HANDLE *phContainer)
{
	GET(a, hApplication, APP);
	return opencon(a, szContainerName, phContainer, 1);
}

ULONG SKF_CloseContainer(HANDLE hContainer)
{
	return hclose(hContainer, CON);
}

/* A missing certificate gives 0x0A000001, which the Java side reads as "no certificate". */
ULONG SKF_ExportCertificate(HANDLE hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG *pulCertLen)
{
	GET(c, hContainer, CON);
	char p[PATH_MAX];
	FILE *f = fopen(pj(p, c->path, bSignFlag ? "sign.crt" : "enc.crt"), "r");
	X509 *x = f ? PEM_read_X509(f, NULL, NULL, NULL) : NULL;
	unsigned char *der = NULL;
	int n = x ? i2d_X509(x, &der) : -1;
	ULONG r = SAR_OK;
	if (f)
		fclose(f);
	X509_free(x);
	if (!pulCertLen)
		r = SAR_INVALIDPARAMERR;
	else if (n <= 0)
		r = SAR_FAIL;
	else if (pbCert && *pulCertLen < (ULONG)n)
		r = SAR_BUFFER_TOO_SMALL;
	else if (pbCert)
		memcpy(pbCert, der, n);
	if (pulCertLen && n > 0)
		*pulCertLen = n;
	OPENSSL_free(der);
	return r;
}

/* The container's private key (sign or enc) of the given type ("SM2" or "RSA"), if any. */
static EVP_PKEY *pkey(H *c, int sign, const char *type)
{
	char p[PATH_MAX];
	FILE *f = fopen(pj(p, c->path, sign ? "sign.key" : "enc.key"), "r");
	EVP_PKEY *k = f ? PEM_read_PrivateKey(f, NULL, NULL, NULL) : NULL;
	if (f)
		fclose(f);
	if (k && !EVP_PKEY_is_a(k, type)) {
		EVP_PKEY_free(k);
		k = NULL;
	}
	return k;
}

static int loggedin(H *c)
{
	H *a = hget(c->app, APP);
	return a && a->user;
}

/* Signs the given 32-byte digest (the caller hashes with Z) with the SM2 sign key. */
ULONG SKF_ECCSignData(HANDLE hContainer, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
	GET(c, hContainer, CON);
	BYTE der[80];
	const BYTE *q = der;
	size_t n = sizeof der;
	if (!pbData || !pSignature)
		return SAR_INVALIDPARAMERR;
	if (ulDataLen != 32)
		return SAR_INDATALENERR;
	if (!loggedin(c))
		return SAR_USER_NOT_LOGGED_IN;
	EVP_PKEY *k = pkey(c, 1, "SM2");
	if (!k)
		return SAR_KEYNOTFOUNTERR;
	EVP_PKEY_CTX *x = EVP_PKEY_CTX_new(k, NULL);
	int ok = EVP_PKEY_sign_init(x) > 0 && EVP_PKEY_sign(x, der, &n, pbData, 32) > 0;
	ECDSA_SIG *s = ok ? d2i_ECDSA_SIG(NULL, &q, n) : NULL;
	EVP_PKEY_CTX_free(x);
	EVP_PKEY_free(k);
	if (!s)
		return SAR_FAIL;
	memset(pSignature, 0, sizeof *pSignature);
	BN_bn2binpad(ECDSA_SIG_get0_r(s), pSignature->r + 32, 32);
	BN_bn2binpad(ECDSA_SIG_get0_s(s), pSignature->s + 32, 32);
	ECDSA_SIG_free(s);
	return SAR_OK;
}

/* PKCS#1 v1.5 (type 1) signature of the given data, a DigestInfo, with the RSA sign key. */
ULONG SKF_RSASignData(HANDLE hContainer, BYTE *pbData, ULONG ulDataLen, BYTE *pbSignature, ULONG *pulSignLen)
{
	GET(c, hContainer, CON);
	if (!pbData || !pulSignLen)
		return SAR_INVALIDPARAMERR;
	if (!loggedin(c))
		return SAR_USER_NOT_LOGGED_IN;
	EVP_PKEY *k = pkey(c, 1, "RSA");
	if (!k)
		return SAR_KEYNOTFOUNTERR;
	ULONG r = SAR_OK, need = EVP_PKEY_get_size(k);
	size_t n = need;
	EVP_PKEY_CTX *x = EVP_PKEY_CTX_new(k, NULL);
	if (ulDataLen > need - 11)
		r = SAR_INDATALENERR;
	else if (pbSignature && *pulSignLen < need)
		r = SAR_BUFFER_TOO_SMALL;
	else if (pbSignature && (EVP_PKEY_sign_init(x) <= 0 || EVP_PKEY_CTX_set_rsa_padding(x, RSA_PKCS1_PADDING) <= 0
			|| EVP_PKEY_sign(x, pbSignature, &n, pbData, ulDataLen) <= 0))
		r = SAR_FAIL;
	*pulSignLen = n;
	EVP_PKEY_CTX_free(x);
	EVP_PKEY_free(k);
	return r;
}

/* Private-key decryption with the container's enc key, falling back to its sign key when that
 * one does not fit. For RSA, uiPaddingType 1 returns the raw block (00 02 ... 00 data), as the
 * service strips the padding itself; other values remove PKCS#1 padding. */
static ULONG decrypt(H *c, int signfirst, const char *type, int pad, const BYTE *in, size_t inlen,
		BYTE *out, ULONG *outlen)
{
	BYTE tmp[1024];
	ULONG r = SAR_KEYNOTFOUNTERR;
	if (!loggedin(c))
		return SAR_USER_NOT_LOGGED_IN;
	for (int i = 0; i < 2 && r; i++) {
		EVP_PKEY *k = pkey(c, i ^ !signfirst, type);
		size_t n = sizeof tmp;
		if (!k)
			continue;
		EVP_PKEY_CTX *x = EVP_PKEY_CTX_new(k, NULL);
		if (EVP_PKEY_decrypt_init(x) > 0 && (pad < 0 || EVP_PKEY_CTX_set_rsa_padding(x, pad) > 0)
		    && EVP_PKEY_decrypt(x, NULL, &n, in, inlen) > 0 && n <= sizeof tmp
		    && EVP_PKEY_decrypt(x, tmp, &n, in, inlen) > 0
		    && (pad != RSA_NO_PADDING || (n > 2 && !tmp[0] && tmp[1] == 2)))
			r = SAR_OK;
		else
			r = pad < 0 ? SAR_FAIL : SAR_RSADECERR;
		EVP_PKEY_CTX_free(x);
		EVP_PKEY_free(k);
		if (r)
			continue;
		if (!out || *outlen < n)
			r = out ? SAR_BUFFER_TOO_SMALL : SAR_OK;
		else
			memcpy(out, tmp, n);
		*outlen = n;
		return r;
	}
	return r;
}

ULONG SKFEX_RSADecrypt(HANDLE hContainer, BYTE *pbIn, ULONG ulInLen, BYTE *pbOut, ULONG *pulOutLen,
		ULONG uiPaddingType)
{
	GET(c, hContainer, CON);
	if (!pbIn || !pulOutLen)
		return SAR_INVALIDPARAMERR;
	return decrypt(c, 0, "RSA", uiPaddingType == 1 ? RSA_NO_PADDING : RSA_PKCS1_PADDING, pbIn, ulInLen,
			pbOut, pulOutLen);
}

/* DER tag-length-value; an INTEGER value is given as a big-endian unsigned number. */
static BYTE *tlv(BYTE *p, int tag, const BYTE *v, size_t n)
{
	int lead = 0;
	if (tag == 2) {
		while (n > 1 && !*v) {
			v++;
			n--;
		}
		lead = *v >> 7;
	}
	*p++ = tag;
	size_t l = n + lead;
	if (l >= 256) {
		*p++ = 0x82;
		*p++ = l >> 8;
	} else if (l >= 128)
		*p++ = 0x81;
	*p++ = l;
	if (lead)
		*p++ = 0;
	memcpy(p, v, n);
	return p + n;
}

/* SM2 decryption of an ECCCIPHERBLOB (C1 x,y right-aligned in 64-byte fields, C3, C2); keyType 1
 * uses the enc key (the sign key is tried next when it does not fit), other values the reverse. */
ULONG SKFEX_ECCDecrypt(HANDLE hContainer, ULONG keyType, ECCCIPHERBLOB *pCipher, BYTE *pbPlain, ULONG *pulPlainLen)
{
	GET(c, hContainer, CON);
	if (!pCipher || !pulPlainLen)
		return SAR_INVALIDPARAMERR;
	if (!pCipher->CipherLen || pCipher->CipherLen > 900)
		return SAR_INDATALENERR;
	BYTE body[1100], der[1104], *p;
	p = tlv(body, 2, pCipher->XCoordinate + 32, 32);
	p = tlv(p, 2, pCipher->YCoordinate + 32, 32);
	p = tlv(p, 4, pCipher->HASH, 32);
	p = tlv(p, 4, pCipher->Cipher, pCipher->CipherLen);
	p = tlv(der, 0x30, body, p - body);
	return decrypt(c, keyType != 1, "SM2", -1, der, p - der, pbPlain, pulPlainLen);
}

/* ---- plug events: a device folder appearing (1) or going (2) under the root ---- */

#define MAXDEV 128
static char known[MAXDEV][256];
static int nknown = -1, cancels;

static int scan(char v[][256])
{
	char p[PATH_MAX];
	int n = 0;
	struct dirent *e;
	DIR *d = opendir(root());
	while (d && n < MAXDEV && (e = readdir(d)))
		if (e->d_name[0] != '.' && isdir(pj(p, root(), e->d_name)))
			snprintf(v[n++], 256, "%s", e->d_name);
	if (d)
		closedir(d);
	return n;
}

static int find(char v[][256], int n, const char *s)
{
	for (int i = 0; i < n; i++)
		if (!strcmp(v[i], s))
			return i;
	return -1;
}

/* Blocks, polling the root folder, until a device comes or goes (against the devices seen by the
 * first call) or SKF_CancelWaitForDevEvent is called (then 0x0A000001). */
ULONG SKF_WaitForDevEvent(char *szDevName, ULONG *pulDevNameLen, ULONG *pulEvent)
{
	static char cur[MAXDEV][256];
	char name[256];
	if (!szDevName || !pulDevNameLen || !pulEvent)
		return SAR_INVALIDPARAMERR;
	pthread_mutex_lock(&mu);
	int gen = cancels, ev = 0;
	if (nknown < 0)
		nknown = scan(known);
	pthread_mutex_unlock(&mu);
	for (;;) {
		pthread_mutex_lock(&mu);
		int n = scan(cur);
		for (int i = 0; i < n && !ev; i++)
			if (find(known, nknown, cur[i]) < 0 && nknown < MAXDEV) {
				snprintf(name, sizeof name, "%s", cur[i]);
				strcpy(known[nknown++], name);
				ev = 1;
			}
		for (int i = 0; i < nknown && !ev; i++)
			if (find(cur, n, known[i]) < 0) {
				snprintf(name, sizeof name, "%s", known[i]);
				strcpy(known[i], known[--nknown]);
				ev = 2;
			}
		int cancelled = gen != cancels;
		pthread_mutex_unlock(&mu);
		if (ev)
			break;
		if (cancelled)
			return SAR_FAIL;
		usleep(300000);
	}
	ULONG need = strlen(name) + 1, cap = *pulDevNameLen;
	*pulEvent = ev;
	*pulDevNameLen = need;
	if (cap < need)
		return SAR_BUFFER_TOO_SMALL;
	memcpy(szDevName, name, need);
	return SAR_OK;
}

ULONG SKF_CancelWaitForDevEvent(void)
{
	pthread_mutex_lock(&mu);
	cancels++;
	pthread_mutex_unlock(&mu);
	return SAR_OK;
}
