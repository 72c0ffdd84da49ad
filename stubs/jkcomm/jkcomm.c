/*
 * libJKCommunication stand-in: a software USB token written for this project, not the device's
 * library. It exports the four functions JUKeyLib binds (EnumDeviceExt2, OpenDeviceExt2,
 * SendApdu, CloseDevice) and answers the APDUs UKeyProc sends, computing with OpenSSL 3.
 * The token lives in the folder $JKCOMM_DIR (default $HOME/.jkcomm): one file per file id
 * ("0509", "0500", "1100", ...) and "token" (serial, PINs, retry counts). See README.md.
 */
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define EXPORT __attribute__((visibility("default")))
#define MAXF 0x10000
#define TRIES 10
#define PUBLEN 262	/* RSA public key file: klen(2) e(4) n(256) */
#define PRVLEN 1154	/* RSA private key file: klen(2) n(256) d(256) p q dp dq qinv(128 each) */

typedef unsigned char u8;

typedef struct {
	u8 sn[8], pin[2][16], plen[2], tries[2], mod[2];
} Tok;

/* one per OpenDeviceExt2 handle: selected file, external auth, session key, operation buffers */
typedef struct {
	int fid, chal_ok, auth, sk_ok, inlen, c2len, outlen, alg, idlen;
	u8 chal[8], sk[16], in[512], out[512], id[32];
	u8 *msg;
	size_t mlen;
} Hnd;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char dir[480];
static Tok tok;
static int logged, nopen;	/* PIN verified (1 user, 2 admin) since the first handle opened */
static Hnd dflt = { .fid = -1 };
static u8 fb[MAXF];
static const char *mds[] = { "SHA1", "SM3", "SHA256", "SHA384", "SHA512", "MD5" };

static const char *fn(int fid)
{
	static char s[8];
	snprintf(s, sizeof s, "%04X", fid & 0xffff);
	return s;
}

static int ld(const char *name, u8 *b, int max)
{
	char p[512];
	snprintf(p, sizeof p, "%s/%s", dir, name);
	memset(b, 0, max);
	FILE *f = fopen(p, "rb");
	if (!f)
		return -1;
	int n = fread(b, 1, max, f);
	fclose(f);
	return n;
}

static void st(const char *name, const void *b, int n)
{
	char p[512];
	snprintf(p, sizeof p, "%s/%s", dir, name);
	FILE *f = fopen(p, "wb");
	if (f) {
		fwrite(b, 1, n, f);
		fclose(f);
	}
}

static int zero(const u8 *b, int n)
{
	while (n--)
		if (*b++)
			return 0;
	return 1;
}

/* a fresh folder becomes an empty token: new serial, user PIN 123456, admin PIN 12345678 */
static void init(void)
{
	if (!*dir) {
		const char *e = getenv("JKCOMM_DIR"), *h = getenv("HOME");
		if (e && *e)
			snprintf(dir, sizeof dir, "%s", e);
		else
			snprintf(dir, sizeof dir, "%s/.jkcomm", h && *h ? h : "/tmp");
		for (char *s = dir + 1; *s; s++)
			if (*s == '/') {
				*s = 0;
				mkdir(dir, 0700);
				*s = '/';
			}
		mkdir(dir, 0700);
	}
	if (ld("token", (u8 *)&tok, sizeof tok) == sizeof tok)
		return;
	memset(&tok, 0, sizeof tok);
	RAND_bytes(tok.sn, 8);
	memcpy(tok.pin[0], "123456", tok.plen[0] = 6);
	memcpy(tok.pin[1], "12345678", tok.plen[1] = 8);
	tok.tries[0] = tok.tries[1] = TRIES;
	st("token", &tok, sizeof tok);
	/* container record file: 4 records of 273 bytes, 4 in-use flags, then the records */
	u8 head[7] = { 4, 0x01, 0x11 };
	st("0509", head, sizeof head);
}

static int okfid(int f)
{
	int t = f >> 8, s = f & 0xff;
	return f == 0x0800 || f == 0x0509 || (s < 8 && (t == 2 || t == 3 || t == 5 || t == 0x11 || t == 0x12));
}

static int put(u8 *r, int *rl, int max, const void *src, int n)
{
	if (n > max)
		n = max;
	if (n > 0)
		memcpy(r, src, n);
	*rl = n;
	return 0x9000;
}

/* two-key triple DES, ECB, no padding, as DES3Utils */
static int des3(const u8 *k, const u8 *in, u8 *out, int n, int enc)
{
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	int l = 0, ok = c && EVP_CipherInit_ex(c, EVP_des_ede_ecb(), NULL, k, NULL, enc)
		&& EVP_CIPHER_CTX_set_padding(c, 0) && EVP_CipherUpdate(c, out, &l, in, n);
	EVP_CIPHER_CTX_free(c);
	return ok && l == n;
}

/* transfer key as UKeyProc.selectAPPDF derives it from the serial under the zero root key */
static void transkey(u8 *tk)
{
	u8 root[16] = { 0 }, b[8];
	memcpy(b, tok.sn, 8);
	for (int i = 0; i < 5; i++)
		des3(root, b, b, 8, 1);
	memcpy(tk, b, 8);
	des3(root, b, tk + 8, 8, 1);
}

static EVP_PKEY *fromdata(const char *type, OSSL_PARAM_BLD *b)
{
	OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(b);
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, type, NULL);
	EVP_PKEY *k = NULL;
	if (!p || !c || EVP_PKEY_fromdata_init(c) <= 0 || EVP_PKEY_fromdata(c, &k, EVP_PKEY_KEYPAIR, p) <= 0)
		k = NULL;
	EVP_PKEY_CTX_free(c);
	OSSL_PARAM_free(p);
	OSSL_PARAM_BLD_free(b);
	return k;
}

static EVP_PKEY *sm2key(int sl)
{
	u8 pub[65] = { 4 }, d[32];
	ld(fn(0x1100 | sl), pub + 1, 64);
	ld(fn(0x1200 | sl), d, 32);
	if (zero(d, 32) || zero(pub + 1, 64))
		return NULL;
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	BIGNUM *bn = BN_bin2bn(d, 32, NULL);
	OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, SN_sm2, 0);
	OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, 65);
	OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, bn);
	EVP_PKEY *k = fromdata("SM2", b);
	BN_free(bn);
	return k;
}

static EVP_PKEY *rsakey(int sl)
{
	u8 f[PRVLEN], pf[PUBLEN];
	ld(fn(0x300 | sl), f, PRVLEN);
	ld(fn(0x200 | sl), pf, PUBLEN);
	int kl = f[0] << 8 | f[1];
	if (!kl || kl > 256)
		return NULL;
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	BIGNUM *n = BN_bin2bn(f + 2, kl, NULL), *e = BN_bin2bn(pf + 2, 4, NULL), *d = BN_bin2bn(f + 258, kl, NULL);
	OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_N, n);
	OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_E, e);
	OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_RSA_D, d);
	EVP_PKEY *k = fromdata("RSA", b);
	BN_free(n);
	BN_free(e);
	BN_free(d);
	return k;
}

static int rsagen(int sl, int bits)
{
	static const char *nm[] = { "n", "d", "rsa-factor1", "rsa-factor2", "rsa-exponent1", "rsa-exponent2", "rsa-coefficient1" };
	u8 pub[PUBLEN] = { 0 }, prv[PRVLEN] = { 0 };
	int kl = bits / 8, ok = 1;
	EVP_PKEY *k = EVP_RSA_gen(bits);
	if (!k)
		return 0x6F00;
	pub[0] = prv[0] = kl >> 8;
	pub[1] = prv[1] = kl;
	pub[3] = pub[5] = 1;	/* e = 65537 */
	for (int i = 0; i < 7; i++) {
		BIGNUM *bn = NULL;
		int sz = i < 2 ? kl : kl / 2;
		ok = ok && EVP_PKEY_get_bn_param(k, nm[i], &bn) && BN_bn2binpad(bn, prv + (i < 2 ? 2 + 256 * i : 514 + 128 * (i - 2)), sz) == sz;
		BN_free(bn);
	}
	memcpy(pub + 6, prv + 2, kl);
	EVP_PKEY_free(k);
	if (!ok)
		return 0x6F00;
	st(fn(0x200 | sl), pub, PUBLEN);
	st(fn(0x300 | sl), prv, PRVLEN);
	return 0x9000;
}

static int sm2gen(int sl)
{
	u8 pub[65], d[32];
	size_t pl = 0;
	BIGNUM *bn = NULL;
	EVP_PKEY *k = EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
	int ok = k && EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub, &pl) && pl == 65
		&& EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &bn) && BN_bn2binpad(bn, d, 32) == 32;
	BN_free(bn);
	EVP_PKEY_free(k);
	if (!ok)
		return 0x6F00;
	st(fn(0x1100 | sl), pub + 1, 64);
	st(fn(0x1200 | sl), d, 32);
	return 0x9000;
}

/* raw m^d or m^e mod n on h->in with the key of the selected file */
static int rsaraw(Hnd *h, int priv)
{
	u8 f[PRVLEN];
	ld(fn(h->fid), f, PRVLEN);
	int kl = f[0] << 8 | f[1], sw = 0x6F00;
	if (!kl || kl > 256)
		return 0x6A88;
	if (h->inlen != kl)
		return 0x6700;
	BN_CTX *c = BN_CTX_new();
	BIGNUM *n = BN_bin2bn(priv ? f + 2 : f + 6, kl, NULL), *x = BN_bin2bn(priv ? f + 258 : f + 2, priv ? kl : 4, NULL);
	BIGNUM *m = BN_bin2bn(h->in, kl, NULL), *r = BN_new();
	if (BN_cmp(m, n) >= 0)
		sw = 0x6A80;
	else if (BN_mod_exp(r, m, x, n, c) && BN_bn2binpad(r, h->out, kl) == kl)
		sw = 0x9000, h->outlen = kl;
	BN_free(n), BN_free(x), BN_free(m), BN_free(r), BN_CTX_free(c);
	return sw;
}

/* sign: md NULL signs tbs as the SM2 digest e; else hash-and-sign (SM2 with the ID, or RSA PKCS#1) */
static int dsign(Hnd *h, int sm2, const u8 *tbs, size_t tl, const char *md)
{
	EVP_PKEY *k = sm2 ? sm2key(h->fid & 0xff) : rsakey(h->fid & 0xff);
	u8 der[600];
	size_t dl = sizeof der;
	int ok = 0;
	if (!k)
		return 0x6A88;
	if (!md) {
		EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
		ok = c && EVP_PKEY_sign_init(c) > 0 && EVP_PKEY_sign(c, der, &dl, tbs, tl) > 0;
		EVP_PKEY_CTX_free(c);
	} else {
		EVP_MD_CTX *m = EVP_MD_CTX_new();
		EVP_PKEY_CTX *pc = NULL;
		OSSL_PARAM p[2] = { OSSL_PARAM_END, OSSL_PARAM_END };
		if (sm2)	/* Z uses the ID from the init command, default 1234567812345678 */
			p[0] = h->idlen ? OSSL_PARAM_construct_octet_string(OSSL_PKEY_PARAM_DIST_ID, h->id, h->idlen)
				: OSSL_PARAM_construct_octet_string(OSSL_PKEY_PARAM_DIST_ID, "1234567812345678", 16);
		ok = m && EVP_DigestSignInit_ex(m, &pc, md, NULL, NULL, k, NULL) > 0 && EVP_PKEY_CTX_set_params(pc, p) > 0
			&& EVP_DigestSign(m, der, &dl, tbs, tl) > 0;
		EVP_MD_CTX_free(m);
	}
	EVP_PKEY_free(k);
	if (ok && !sm2) {
		memcpy(h->out, der, dl);
		h->outlen = dl;
	} else if (ok) {
		const u8 *q = der;
		ECDSA_SIG *s = d2i_ECDSA_SIG(NULL, &q, dl);
		ok = s && BN_bn2binpad(ECDSA_SIG_get0_r(s), h->out, 32) == 32 && BN_bn2binpad(ECDSA_SIG_get0_s(s), h->out + 32, 32) == 32;
		ECDSA_SIG_free(s);
		h->outlen = 64;
	}
	return ok ? 0x9000 : 0x6F00;
}

static u8 *dlen(u8 *p, int l)
{
	if (l > 255)
		*p++ = 0x82, *p++ = l >> 8;
	else if (l > 127)
		*p++ = 0x81;
	*p++ = l;
	return p;
}

static u8 *tlv(u8 *p, int tag, const u8 *v, int l)
{
	int pad = 0;
	if (tag == 2) {
		while (l > 1 && !*v)
			v++, l--;
		pad = *v >> 7;
	}
	*p++ = tag;
	p = dlen(p, l + pad);
	if (pad)
		*p++ = 0;
	memcpy(p, v, l);
	return p + l;
}

/* h->in holds x(32) y(32) C3(32) C2(c2len); OpenSSL takes SEQUENCE { x, y, C3, C2 } */
static int sm2dec(Hnd *h)
{
	u8 body[420], der[430], *e = body, *d = der;
	size_t ol = sizeof h->out;
	EVP_PKEY *k = sm2key(h->fid & 0xff);
	if (!k)
		return 0x6A88;
	e = tlv(e, 2, h->in, 32);
	e = tlv(e, 2, h->in + 32, 32);
	e = tlv(e, 4, h->in + 64, 32);
	e = tlv(e, 4, h->in + 96, h->c2len);
	*d++ = 0x30;
	d = dlen(d, e - body);
	memcpy(d, body, e - body);
	d += e - body;
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
	int ok = c && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, h->out, &ol, der, d - der) > 0;
	EVP_PKEY_CTX_free(c);
	EVP_PKEY_free(k);
	h->outlen = ok ? (int)ol : 0;
	return ok ? 0x9000 : 0x6A80;
}

static int pinop(int ins, int t, const u8 *d, int lc)
{
	const u8 *op = d;
	int ol = lc, nl = 0;
	if (t < 0 || t > 1)
		return 0x6A86;
	if (ins == 0x21) {
		ol = d[0], op = d + 1, nl = lc - 1 - ol;
		if (lc < 1 || nl < 6 || nl > 16)
			return 0x6700;
	}
	if (!tok.tries[t])
		return 0x6983;
	if (ol != tok.plen[t] || memcmp(op, tok.pin[t], ol)) {
		logged = 0;
		tok.tries[t]--;
		st("token", &tok, sizeof tok);
		return tok.tries[t] ? 0x63C0 | tok.tries[t] : 0x6983;
	}
	tok.tries[t] = TRIES;
	if (ins == 0x21) {
		memcpy(tok.pin[t], op + ol, nl);
		tok.plen[t] = nl;
		tok.mod[t] = 1;
	} else
		logged = t + 1;
	st("token", &tok, sizeof tok);
	return 0x9000;
}

/* one APDU: CLA INS P1 P2 [Lc data | Le]; response data into r (at most max), status word returned */
static int run(Hnd *h, const u8 *c, int n, u8 *r, int *rl, int max)
{
	u8 buf[264];
	const u8 *d = c + 5;
	if (n < 4)
		return 0x6700;
	int cla = c[0], ins = c[1], p1 = c[2], p2 = c[3], lc = n > 5 ? n - 5 : 0, le = n == 5 ? (c[4] ? c[4] : 256) : 0;
	int ft = h->fid >> 8, off = p1 << 8 | p2, o, room, size, kl;
	if (cla == 0xB4 && lc) {	/* secure messaging: Lc|data|80 00.. under the session key */
		if (!h->sk_ok)
			return 0x6982;
		if (lc % 8 || lc > 256 || !des3(h->sk, d, buf, lc, 0) || buf[0] > lc - 1)
			return 0x6988;
		lc = buf[0], d = buf + 1;
	} else if (cla != 0xB0 && cla != 0xB4)
		return 0x6E00;
	switch (ins) {
	case 0xA4:
		if (!okfid(off))
			return 0x6A82;
		h->fid = off;
		return 0x9000;
	case 0x93:
		return put(r, rl, max, tok.sn, 8);
	case 0x61: {
		char s[48] = "JK";
		for (int i = 0; i < 8; i++)
			sprintf(s + 2 + 2 * i, "%02X", tok.sn[i]);
		return put(r, rl, max, s, le < 48 ? le : 48);
	}
	case 0x62:
		return put(r, rl, max, "JKST1.00", 8);
	case 0x84: {
		u8 b[256];
		RAND_bytes(b, le);
		memcpy(h->chal, b, 8);
		h->chal_ok = le >= 8;
		return put(r, rl, max, b, le);
	}
	case 0x82: {	/* external auth: E(transfer key, last 8-byte challenge) */
		u8 tk[16], e[8];
		if (!h->chal_ok)
			return 0x6985;
		h->chal_ok = 0;
		if (p2 != 3)
			return 0x6A88;
		if (lc != 8)
			return 0x6700;
		transkey(tk);
		des3(tk, h->chal, e, 8, 1);
		h->auth = !memcmp(e, d, 8);
		return h->auth ? 0x9000 : 0x6300;
	}
	case 0x91: {	/* new session key, returned under the transfer key */
		u8 tk[16], e[16];
		if (!h->auth)
			return 0x6982;
		RAND_bytes(h->sk, 16);
		h->sk_ok = 1;
		transkey(tk);
		des3(tk, h->sk, e, 16, 1);
		return put(r, rl, max, e, 16);
	}
	case 0x20:
	case 0x21:
		return cla == 0xB4 && lc ? pinop(ins, p2 - 1, d, lc) : 0x6982;
	case 0x25:
		if (p2 < 1 || p2 > 2)
			return 0x6A86;
		return put(r, rl, max, p1 ? &tok.mod[p2 - 1] : &tok.tries[p2 - 1], 1);
	case 0x36:
	case 0x43:
	case 0x33:
	case 0x42: {	/* binary read/write at offset P1P2; files read zero past their end */
		if (h->fid < 0 || ft == 8)
			return 0x6986;
		if (ft == 3 || ft == 0x12)
			return 0x6982;
		int fl = ld(fn(h->fid), fb, MAXF);
		if (ins == 0x36 || ins == 0x43)
			return off + le > MAXF ? 0x6B00 : put(r, rl, max, fb + off, le);
		if (off + lc > MAXF)
			return 0x6B00;
		memcpy(fb + off, d, lc);
		st(fn(h->fid), fb, off + lc > fl ? off + lc : fl);
		return 0x9000;
	}
	case 0x30:
	case 0x31:
	case 0x51:
	case 0x52:	/* key import into the selected key file, secure messaging only */
		if (ft != (ins == 0x30 ? 2 : ins == 0x31 ? 3 : ins == 0x51 ? 0x11 : 0x12))
			return 0x6981;
		if (cla != 0xB4)
			return 0x6982;
		o = -1, room = 0, size = ins == 0x30 ? PUBLEN : ins == 0x31 ? PRVLEN : ins == 0x51 ? 64 : 32;
		if (ins < 0x50 && p1 == 0)
			o = 0, room = 2;
		else if (ins == 0x30 && p1 == 1)
			o = 2, room = 4;
		else if (ins == 0x30 && p1 == 2)
			o = 6 + p2, room = 256 - p2;
		else if (ins == 0x31 && (p1 == 1 || p1 == 2))
			o = 2 + 256 * (p1 - 1) + p2, room = 256 - p2;
		else if (ins == 0x31 && p1 >= 4 && p1 <= 8)
			o = 514 + 128 * (p1 - 4), room = 128;
		else if (ins > 0x50 && (p1 == 1 || (p1 == 2 && ins == 0x51)))
			o = 32 * (p1 - 1), room = 32;
		if (o < 0)
			return 0x6A86;
		if (lc > room)
			return 0x6700;
		ld(fn(h->fid), fb, size);
		memcpy(fb + o, d, lc);
		st(fn(h->fid), fb, size);
		return 0x9000;
	case 0x35:	/* RSA public key: P1 0 length in bytes, P1 2 modulus from offset P2 */
		if (ft != 2)
			return 0x6981;
		ld(fn(h->fid), fb, PUBLEN);
		kl = fb[0] << 8 | fb[1];
		if (p1 == 0)
			return put(r, rl, max, fb, 2);
		if (p1 != 2)
			return 0x6A86;
		if (!kl)
			return 0x6A88;
		if (p2 >= kl)
			return 0x6B00;
		return put(r, rl, max, fb + 6 + p2, le && le < kl - p2 ? le : kl - p2);
	case 0x34:
		return p2 > 7 || p1 > 1 ? 0x6A86 : rsagen(p2, p1 ? 2048 : 1024);
	case 0x50:
		return p2 > 7 ? 0x6A86 : sm2gen(p2);
	case 0x53:
		if (ft != 0x11)
			return 0x6981;
		if (p1 < 1 || p1 > 2)
			return 0x6A86;
		ld(fn(h->fid), fb, 64);
		return zero(fb, 64) ? 0x6A88 : put(r, rl, max, fb + 32 * (p1 - 1), 32);
	case 0x37:
	case 0x38:
	case 0x54:
	case 0x55:	/* P1 0 input, 1 compute, 2 output */
		if (ft != (ins == 0x37 ? 2 : ins == 0x38 ? 3 : 0x12))
			return 0x6981;
		if (ins != 0x37 && logged != 1)
			return 0x6982;
		if (p1 == 0) {
			if (ins == 0x55) {
				if (p2 > 3 || (p2 != 2 && lc != 32))
					return 0x6700;
				memcpy(h->in + (p2 == 2 ? 96 : p2 == 3 ? 64 : 32 * p2), d, lc);
				if (p2 == 2)
					h->c2len = lc;
			} else if (ins == 0x54) {
				if (lc != 32)
					return 0x6700;
				memcpy(h->in, d, 32);
				h->inlen = 32;
			} else if (!lc)
				h->inlen = 0;
			else {
				if (p2 + lc > 256)
					return 0x6700;
				memcpy(h->in + p2, d, lc);
				if (p2 + lc > h->inlen)
					h->inlen = p2 + lc;
			}
			h->outlen = 0;
			return 0x9000;
		}
		if (p1 == 1)
			return ins == 0x55 ? sm2dec(h) : ins == 0x54 ? (h->inlen == 32 ? dsign(h, 1, h->in, 32, NULL) : 0x6985) : rsaraw(h, ins == 0x38);
		if (p1 != 2)
			return 0x6A86;
		o = ins == 0x54 ? 32 * p2 : ins == 0x55 ? 0 : p2;
		if (!h->outlen)
			return 0x6985;
		if (o >= h->outlen)
			return 0x6B00;
		kl = ins == 0x54 ? 32 : le ? le : 128;
		return put(r, rl, max, h->out + o, kl < h->outlen - o ? kl : h->outlen - o);
	case 0x40:
	case 0x59:	/* message sign: P1 0 init (P2 hash, SM2 data = ID), 1 data, 2 final, 3 poll/result, 4 cancel */
		if (ft != (ins == 0x40 ? 3 : 0x12))
			return 0x6981;
		if (logged != 1)
			return 0x6982;
		switch (p1) {
		case 0:
			if (p2 > 5)
				return 0x6A86;
			h->alg = p2, h->mlen = 0, h->outlen = 0, h->idlen = lc > 32 ? 32 : lc;
			memcpy(h->id, d, h->idlen);
			return 0x9000;
		case 1:
			if (lc) {
				h->msg = realloc(h->msg, h->mlen + lc);
				memcpy(h->msg + h->mlen, d, lc);
				h->mlen += lc;
			}
			return 0x9000;
		case 2:
			return dsign(h, ins == 0x59, h->msg ? h->msg : buf, h->mlen, mds[h->alg]);
		case 3:
			o = ins == 0x59 ? 32 * p2 : p2;
			if (!h->outlen)
				return 0x6985;
			if (o >= h->outlen)
				return 0x6B00;
			kl = le ? le : 128;
			return put(r, rl, max, h->out + o, kl < h->outlen - o ? kl : h->outlen - o);
		case 4:
			h->outlen = 0, h->mlen = 0;
			return 0x9000;
		}
		return 0x6A86;
	}
	return 0x6D00;
}

/* CLA B4 response data goes back as the request comes: E_SK(len|data|80 00..) */
static int seal(Hnd *h, u8 *r, int *rl, int max)
{
	u8 buf[264] = { 0 };
	int n = (*rl + 8) & ~7;
	if (!h->sk_ok)
		return 0x6982;
	if (*rl > 255 || n > max)
		return 0x6700;
	buf[0] = *rl;
	memcpy(buf + 1, r, *rl);
	if (*rl + 1 < n)
		buf[*rl + 1] = 0x80;
	des3(h->sk, buf, r, n, 1);
	*rl = n;
	return 0x9000;
}

EXPORT int EnumDeviceExt2(int ioType, int vid, int pid, int filter, char *ids)
{
	if (!ids)
		return 0;
	pthread_mutex_lock(&mu);
	init();
	sprintf(ids, "JKCOMM%02X%02X%02X%02X", tok.sn[0], tok.sn[1], tok.sn[2], tok.sn[3]);
	pthread_mutex_unlock(&mu);
	return 1;
}

EXPORT int OpenDeviceExt2(int ioType, const char *id, void **handle)
{
	Hnd *h = calloc(1, sizeof *h);
	if (!h || !handle)
		return free(h), 0;
	h->fid = -1;
	pthread_mutex_lock(&mu);
	init();
	nopen++;
	pthread_mutex_unlock(&mu);
	*handle = h;
	return 1;
}

/* returns the status word; resp gets the data (without SW), *respLen its length (in: capacity).
 * A NULL handle uses one built-in session, for callers that carry APDUs without opening. */
EXPORT int SendApdu(void *handle, const u8 *cmd, int cmdLen, u8 *resp, int *respLen, int timeout)
{
	int n = 0, sw, max = resp && respLen ? *respLen : 0;
	Hnd *h = handle ? handle : &dflt;
	pthread_mutex_lock(&mu);
	init();
	sw = cmd ? run(h, cmd, cmdLen, resp, &n, max) : 0x6700;
	if (sw == 0x9000 && n > 0 && cmd[0] == 0xB4)
		sw = seal(h, resp, &n, max);
	if (respLen)
		*respLen = sw == 0x9000 ? n : 0;
	pthread_mutex_unlock(&mu);
	return sw;
}

EXPORT void CloseDevice(void *handle)
{
	Hnd *h = handle;
	if (!h || h == &dflt)
		return;
	pthread_mutex_lock(&mu);
	if (--nopen <= 0)
		nopen = 0, logged = 0;
	pthread_mutex_unlock(&mu);
	free(h->msg);
	free(h);
}
