/*
 * cbox.c - a stand-in for the network crypto box, written for this project. It is not the device:
 * it listens on 127.0.0.1, answers the type probe of HSMSession and the commands of SBoxCmd (V1,
 * 3DES-framed header+tags) or SBoxCmdV2 (V2, plain frames), and computes real results with
 * OpenSSL 3 libcrypto. Keys live in memory (and in a state file when -k is given).
 * Usage: cbox [-v 1|2] [-k statefile] [-p pin] [-r n] [-s n] PORT   (see README.md)
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

/* return codes, as com.pelteria.device.bean.SwError names them */
enum {
	E_UNKNOWN = 0x01000001, E_NOTSUPPORT = 0x01000002, E_PARDENY = 0x01000007, E_KEYNOTEXIST = 0x01000008,
	E_ALGNOTSUPPORT = 0x01000009, E_PKOPERR = 0x0100000B, E_SKOPERR = 0x0100000C, E_VERIFYERR = 0x0100000E,
	E_SYMOPERR = 0x0100000F, E_STEPERR = 0x01000010, E_FILESIZE = 0x01000011, E_FILENOEXIST = 0x01000012, E_FILEOFSERR = 0x01000013,
	E_KEYERR = 0x01000015, E_CMD = 0x01010004, E_PARAM = 0x01010005, E_IOERR = 0x01010206,
	E_V2CMD = 0x02000001, E_V2REPAIR = 0x02000004
};

typedef unsigned char u8;
typedef struct { u8 *p; int n, cap; } Buf;
typedef struct { const u8 *p; int n, o, bad; } Rd;

#define NSLOT 51 /* key indexes 1..50 */
#define NFILE 64
#define NMGR 8
static struct { int type, len; u8 *b; } slot[NSLOT]; /* type 1 RSA (RSAref blob), 2 SM2 (d|x|y) */
static struct { int len; u8 k[32]; } kek[NSLOT];
static struct { char name[64]; int len; u8 *d; } file[NFILE];
static struct { int id, type; char pin[64]; int hascomp; u8 comp[16]; } mgr[NMGR];

static int mode = 1, inject = 0, skew = 0, dirty = 0;
static const char *statefile = NULL, *boxpin = "11111111";
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static EC_GROUP *grp;
static const BIGNUM *ord;
static const u8 zero_key[16]; /* CipherMsg.key: the zero placeholder key the code carries */

static Buf bk, rs;               /* backup blob to download, restore blob being uploaded */
static u8 bkey[16], rkey[16];
static int bk_on, rs_on, rs_ok, rs_t, rs_n;

/* ---------------------------------------------------------------- bytes */
static uint32_t be32(const u8 *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put(Buf *b, const void *d, int n)
{
	if (b->n + n > b->cap) {
		b->cap = (b->n + n) * 2 + 64;
		b->p = realloc(b->p, b->cap);
	}
	if (d) memcpy(b->p + b->n, d, n); else memset(b->p + b->n, 0, n);
	b->n += n;
}
static void put32(Buf *b, uint32_t v) { u8 t[4] = { v >> 24, v >> 16, v >> 8, v }; put(b, t, 4); }
static void put16(Buf *b, int v) { u8 t[2] = { v >> 8, v }; put(b, t, 2); }
static int g32(Rd *r)
{
	if (r->o + 4 > r->n) { r->bad = 1; return 0; }
	r->o += 4;
	return (int)be32(r->p + r->o - 4);
}
static const u8 *gn(Rd *r, int n)
{
	if (n < 0 || r->o + n > r->n) { r->bad = 1; return NULL; }
	r->o += n;
	return r->p + r->o - n;
}
static int rest(Rd *r) { return r->n - r->o; }

static void sm3(const u8 *a, int an, const u8 *b, int bn, const u8 *c, int cn, u8 *out)
{
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	EVP_DigestInit_ex(m, EVP_sm3(), NULL);
	EVP_DigestUpdate(m, a, an);
	if (bn) EVP_DigestUpdate(m, b, bn);
	if (cn) EVP_DigestUpdate(m, c, cn);
	EVP_DigestFinal_ex(m, out, NULL);
	EVP_MD_CTX_free(m);
}

/* ---------------------------------------------------------------- SM2 (GM/T 0003 on OpenSSL's curve) */
static void ptxy(const EC_POINT *P, u8 *xy)
{
	BIGNUM *x = BN_new(), *y = BN_new();
	EC_POINT_get_affine_coordinates(grp, P, x, y, NULL);
	BN_bn2binpad(x, xy, 32);
	BN_bn2binpad(y, xy + 32, 32);
	BN_free(x);
	BN_free(y);
}
static EC_POINT *xypt(const u8 *xy)
{
	EC_POINT *P = EC_POINT_new(grp);
	BIGNUM *x = BN_bin2bn(xy, 32, NULL), *y = BN_bin2bn(xy + 32, 32, NULL);
	int ok = EC_POINT_set_affine_coordinates(grp, P, x, y, NULL) == 1;
	BN_free(x);
	BN_free(y);
	if (!ok) { EC_POINT_free(P); return NULL; }
	return P;
}
static BIGNUM *rnd_k(void) /* 1 <= k < n */
{
	BIGNUM *k = BN_new();
	do BN_priv_rand_range(k, ord); while (BN_is_zero(k));
	return k;
}
/* k96 = d | x | y ; if d is given only the public part is computed */
static void sm2_pub(const u8 *d, u8 *xy)
{
	BIGNUM *bd = BN_bin2bn(d, 32, NULL);
	EC_POINT *P = EC_POINT_new(grp);
	EC_POINT_mul(grp, P, bd, NULL, NULL, NULL);
	ptxy(P, xy);
	EC_POINT_free(P);
	BN_free(bd);
}
static void sm2_gen(u8 *k96)
{
	BIGNUM *d = rnd_k();
	BN_bn2binpad(d, k96, 32);
	BN_free(d);
	sm2_pub(k96, k96 + 32);
}
static int sm2_sign(const u8 *d, const u8 *e, int en, Buf *o)
{
	BN_CTX *c = BN_CTX_new();
	BIGNUM *bd = BN_bin2bn(d, 32, NULL), *be = BN_bin2bn(e, en, NULL), *x = BN_new(), *r = BN_new(),
		*s = BN_new(), *t = BN_new(), *k = NULL;
	EC_POINT *P = EC_POINT_new(grp);
	for (;;) {
		BN_free(k);
		k = rnd_k();
		EC_POINT_mul(grp, P, k, NULL, NULL, c);
		EC_POINT_get_affine_coordinates(grp, P, x, NULL, c);
		BN_mod_add(r, be, x, ord, c);                      /* r = (e + x1) mod n */
		BN_add(t, r, k);
		if (BN_is_zero(r) || BN_cmp(t, ord) == 0) continue;
		BN_one(t);
		BN_mod_add(t, t, bd, ord, c);
		BN_mod_inverse(t, t, ord, c);                      /* (1 + d)^-1 */
		BN_mod_mul(s, r, bd, ord, c);
		BN_mod_sub(s, k, s, ord, c);
		BN_mod_mul(s, s, t, ord, c);                       /* s = (1+d)^-1 (k - r d) */
		if (!BN_is_zero(s)) break;
	}
	put(o, NULL, 64);
	BN_bn2binpad(r, o->p + o->n - 64, 32);
	BN_bn2binpad(s, o->p + o->n - 32, 32);
	BN_free(bd); BN_free(be); BN_free(x); BN_free(r); BN_free(s); BN_free(t); BN_free(k);
	EC_POINT_free(P);
	BN_CTX_free(c);
	return 0;
}
static int sm2_verify(const u8 *xy, const u8 *e, int en, const u8 *sig)
{
	int rc = E_VERIFYERR;
	BN_CTX *c = BN_CTX_new();
	BIGNUM *r = BN_bin2bn(sig, 32, NULL), *s = BN_bin2bn(sig + 32, 32, NULL), *t = BN_new(), *x = BN_new(),
		*be = BN_bin2bn(e, en, NULL);
	EC_POINT *Q = xypt(xy), *P = EC_POINT_new(grp);
	if (Q && !BN_is_zero(r) && !BN_is_zero(s) && BN_cmp(r, ord) < 0 && BN_cmp(s, ord) < 0) {
		BN_mod_add(t, r, s, ord, c);
		if (!BN_is_zero(t) && EC_POINT_mul(grp, P, s, Q, t, c) &&
			EC_POINT_get_affine_coordinates(grp, P, x, NULL, c)) {
			BN_mod_add(t, be, x, ord, c);
			if (BN_cmp(t, r) == 0) rc = 0;
		}
	}
	BN_free(r); BN_free(s); BN_free(t); BN_free(x); BN_free(be);
	EC_POINT_free(Q); EC_POINT_free(P);
	BN_CTX_free(c);
	return rc;
}
/* t = KDF(x2|y2, n) xor'ed into buf; returns 1 if the key stream was all zero */
static int sm2_kdf(const u8 *xy2, u8 *buf, int n)
{
	u8 h[32], ct[4], acc = 0;
	for (int i = 0, cnt = 1; i < n; i += 32, cnt++) {
		ct[0] = cnt >> 24; ct[1] = cnt >> 16; ct[2] = cnt >> 8; ct[3] = cnt;
		sm3(xy2, 64, ct, 4, NULL, 0, h);
		for (int j = 0; j < 32 && i + j < n; j++) { buf[i + j] ^= h[j]; acc |= h[j]; }
	}
	return acc == 0;
}
/* out: x | y | M(C3) | C ; n <= 136 */
static int sm2_enc(const u8 *xy, const u8 *m, int n, u8 *out)
{
	EC_POINT *Q = xypt(xy), *P = EC_POINT_new(grp);
	u8 xy2[64];
	if (!Q || n < 1 || n > 136) { EC_POINT_free(Q); EC_POINT_free(P); return Q ? E_PARAM : E_PKOPERR; }
	do {
		BIGNUM *k = rnd_k();
		EC_POINT_mul(grp, P, k, NULL, NULL, NULL);
		ptxy(P, out);                                      /* C1 = kG */
		EC_POINT_mul(grp, P, NULL, Q, k, NULL);
		ptxy(P, xy2);                                      /* (x2, y2) = kP */
		BN_free(k);
		memcpy(out + 96, m, n);
	} while (sm2_kdf(xy2, out + 96, n));
	sm3(xy2, 32, m, n, xy2 + 32, 32, out + 64);          /* C3 = SM3(x2 | M | y2) */
	EC_POINT_free(Q);
	EC_POINT_free(P);
	return 0;
}
static int sm2_dec(const u8 *d, const u8 *c1, const u8 *c3, const u8 *c2, int n, Buf *o)
{
	EC_POINT *C = xypt(c1), *P = EC_POINT_new(grp);
	BIGNUM *bd = BN_bin2bn(d, 32, NULL);
	u8 xy2[64], h[32];
	int rc = E_SKOPERR;
	if (C && n > 0 && EC_POINT_mul(grp, P, NULL, C, bd, NULL)) {
		ptxy(P, xy2);
		put(o, c2, n);
		sm2_kdf(xy2, o->p + o->n - n, n);
		sm3(xy2, 32, o->p + o->n - n, n, xy2 + 32, 32, h);
		if (memcmp(h, c3, 32) == 0) rc = 0; else o->n -= n;
	}
	EC_POINT_free(C); EC_POINT_free(P); BN_free(bd);
	return rc;
}

/* ---------------------------------------------------------------- RSA (RSAref / ExRSAref blobs) */
/* blob: bits4 | n W | e W | d W | p H | q H | dp H | dq H | coef H, W = 256 (1412 bytes) or 512 (2820) */
static RSA *rsa_blob(const u8 *b, int len, int priv)
{
	int W = (len == 2820 || len == 1028) ? 512 : 256, H = W / 2;
	const u8 *f = b + 4 + 3 * W;
	RSA *r = RSA_new();
	BIGNUM *d = priv ? BN_bin2bn(b + 4 + 2 * W, W, NULL) : NULL;
	RSA_set0_key(r, BN_bin2bn(b + 4, W, NULL), BN_bin2bn(b + 4 + W, W, NULL), d);
	if (priv) {
		BIGNUM *p = BN_bin2bn(f, H, NULL), *q = BN_bin2bn(f + H, H, NULL);
		if (BN_is_zero(p) || BN_is_zero(q)) { BN_free(p); BN_free(q); }
		else {
			RSA_set0_factors(r, p, q);
			RSA_set0_crt_params(r, BN_bin2bn(f + 2 * H, H, NULL), BN_bin2bn(f + 3 * H, H, NULL),
				BN_bin2bn(f + 4 * H, H, NULL));
		}
	}
	return r;
}
static void rsa_put(Buf *o, const RSA *r, int priv)
{
	int bits = RSA_bits(r), W = bits <= 2048 ? 256 : 512, H = W / 2, at;
	const BIGNUM *v[8];
	RSA_get0_key(r, &v[0], &v[1], &v[2]);
	RSA_get0_factors(r, &v[3], &v[4]);
	RSA_get0_crt_params(r, &v[5], &v[6], &v[7]);
	put32(o, bits);
	for (int i = 0; i < (priv ? 8 : 2); i++) {
		at = o->n;
		put(o, NULL, i < 3 ? W : H);
		if (v[i]) BN_bn2binpad(v[i], o->p + at, i < 3 ? W : H);
	}
}
static int rsa_op(RSA *r, int priv, const u8 *in, int n, Buf *o)
{
	int k = RSA_size(r), at = o->n, m;
	if (n != k) { RSA_free(r); return E_PARAM; }
	put(o, NULL, k);
	m = priv ? RSA_private_encrypt(n, in, o->p + at, r, RSA_NO_PADDING)
		: RSA_public_encrypt(n, in, o->p + at, r, RSA_NO_PADDING);
	RSA_free(r);
	if (m != k) { o->n = at; return priv ? E_SKOPERR : E_PKOPERR; }
	return 0;
}
static int rsa_gen(int bits, int e, Buf *o)
{
	if (bits < 1024 || bits > 2048 || bits % 128) return E_ALGNOTSUPPORT;
	RSA *r = RSA_new();
	BIGNUM *be = BN_new();
	BN_set_word(be, e > 1 ? e : 65537);
	int ok = RSA_generate_key_ex(r, bits, be, NULL);
	if (ok) rsa_put(o, r, 1);
	RSA_free(r);
	BN_free(be);
	return ok ? 0 : E_UNKNOWN;
}

/* ---------------------------------------------------------------- key slots */
static int set_slot(int idx, int type, const u8 *b, int len)
{
	if (idx < 1 || idx >= NSLOT) return E_KEYNOTEXIST;
	if (type == 1 && len != 1412 && len != 2820) return E_PARAM;
	free(slot[idx].b);
	slot[idx].type = type;
	slot[idx].len = len;
	slot[idx].b = type ? memcpy(malloc(len), b, len) : NULL;
	dirty = 1;
	return 0;
}
static int get_slot(int idx, int type, const u8 **b)
{
	if (idx < 1 || idx >= NSLOT || slot[idx].type != type) return E_KEYNOTEXIST;
	*b = slot[idx].b;
	return 0;
}
static int rsa_idx(int idx, int priv, const u8 *in, int n, Buf *o)
{
	const u8 *b;
	int rc = get_slot(idx, 1, &b);
	return rc ? rc : rsa_op(rsa_blob(b, slot[idx].len, priv), priv, in, n, o);
}
static int rsa_pub_idx(int idx, Buf *o)
{
	const u8 *b;
	int rc = get_slot(idx, 1, &b);
	if (rc) return rc;
	RSA *r = rsa_blob(b, slot[idx].len, 0);
	rsa_put(o, r, 0);
	RSA_free(r);
	return 0;
}

/* ---------------------------------------------------------------- files */
static int find_file(const char *name)
{
	for (int i = 0; i < NFILE; i++)
		if (file[i].d && strcmp(file[i].name, name) == 0) return i;
	return -1;
}
/* "0509": the container table, rendered from the key slots (container i = keys 2i+1 sign, 2i+2 enc) */
static void containers(Buf *o)
{
	const int cnt = 15;
	put(o, (u8[]){ cnt, 74 }, 2);
	for (int i = 0; i < cnt; i++) put(o, (u8[]){ slot[2 * i + 1].type || slot[2 * i + 2].type }, 1);
	for (int i = 0; i < cnt; i++) {
		int s = 2 * i + 1, x = s + 1, t = slot[s].type ? slot[s].type : slot[x].type;
		u8 c[74] = { i, t == 1 ? 1 : t == 2 ? 30 : 0 };
		for (int j = 0; j < 2; j++) {
			int k = j ? s : x;
			if (slot[k].type != t || !t) continue;
			c[2 + j] = t == 2 ? 32 : (int)be32(slot[k].b) / 1024;     /* exKeyLen, signKeyLen */
			c[4 + 3 * j] = c[5 + 3 * j] = c[6 + 3 * j] = k;           /* pub, pri, cert index */
		}
		if (t) snprintf((char *)c + 10, 64, "CON_%02d", i);
		put(o, c, 74);
	}
}
static int read_file(const char *name, int off, int len, Buf *o)
{
	Buf t = { 0 };
	const u8 *d;
	int n, i = -1;
	if (strcmp(name, "0509") == 0) { containers(&t); d = t.p; n = t.n; }
	else if ((i = find_file(name)) < 0) return E_FILENOEXIST;
	else { d = file[i].d; n = file[i].len; }
	if (off < 0 || len < 0 || off > n) { free(t.p); return E_FILEOFSERR; }
	put(o, d + off, len < n - off ? len : n - off);
	free(t.p);
	return 0;
}
static int write_file(const char *name, int off, const u8 *d, int n)
{
	int i = find_file(name);
	if (off < 0 || n < 0 || strlen(name) >= 64) return E_PARAM;
	if (i < 0) {
		for (i = 0; i < NFILE && file[i].d; i++) ;
		if (i == NFILE) return E_FILESIZE;
		snprintf(file[i].name, 64, "%s", name);
		file[i].d = calloc(1, 1);
		file[i].len = 0;
	}
	if (off + n > file[i].len) {
		file[i].d = realloc(file[i].d, off + n);
		memset(file[i].d + file[i].len, 0, off + n - file[i].len);
		file[i].len = off + n;
	}
	memcpy(file[i].d + off, d, n);
	dirty = 1;
	return 0;
}

/* ---------------------------------------------------------------- state (state file and backup body) */
/* records: tag1 | id4 | len4 | data ; R/S key slot, K kek, F file (id = name length, data = name|content), M manager */
static void rec(Buf *o, int tag, int id, const void *a, int an, const void *b, int bn)
{
	put(o, (u8[]){ tag }, 1);
	put32(o, id);
	put32(o, an + bn);
	put(o, a, an);
	put(o, b, bn);
}
static void state_put(Buf *o)
{
	for (int i = 1; i < NSLOT; i++) {
		if (slot[i].type) rec(o, slot[i].type == 1 ? 'R' : 'S', i, slot[i].b, slot[i].len, NULL, 0);
		if (kek[i].len) rec(o, 'K', i, kek[i].k, kek[i].len, NULL, 0);
	}
	for (int i = 0; i < NFILE; i++)
		if (file[i].d) rec(o, 'F', strlen(file[i].name), file[i].name, strlen(file[i].name), file[i].d, file[i].len);
	for (int i = 0; i < NMGR; i++)
		if (mgr[i].id) rec(o, 'M', mgr[i].id, (u8[]){ mgr[i].type }, 1, mgr[i].pin, strlen(mgr[i].pin));
}
static void state_clear(void)
{
	for (int i = 0; i < NSLOT; i++) set_slot(i, 0, NULL, 0), kek[i].len = 0;
	for (int i = 0; i < NFILE; i++) free(file[i].d), file[i].d = NULL;
	memset(mgr, 0, sizeof mgr);
}
static void state_default(void) /* a fresh box: empty slots and 30 empty certificate files */
{
	char name[16];
	state_clear();
	for (int i = 1; i <= 30; i++) {
		snprintf(name, sizeof name, "CERT_%02d", i);
		write_file(name, 0, (u8[2048]){ 0 }, 2048);
	}
}
static int state_load(const u8 *p, int n)
{
	Rd r = { p, n, 0, 0 };
	for (; rest(&r) >= 9; ) {       /* check first, then load */
		gn(&r, 1); g32(&r);
		gn(&r, g32(&r));
	}
	if (r.bad || rest(&r)) return E_KEYERR;
	state_clear();
	for (r.o = 0; rest(&r) >= 9; ) {
		int tag = *gn(&r, 1), id = g32(&r), len = g32(&r);
		const u8 *d = gn(&r, len);
		char s[64];
		if (tag == 'R' || tag == 'S') set_slot(id, tag == 'R' ? 1 : 2, d, len);
		if (tag == 'K' && id > 0 && id < NSLOT && len <= 32) kek[id].len = len, memcpy(kek[id].k, d, len);
		if (tag == 'F' && id < 64 && id <= len) {
			snprintf(s, sizeof s, "%.*s", id, (const char *)d);
			write_file(s, 0, d + id, len - id);
		}
		if (tag == 'M' && id > 0 && id <= NMGR && len >= 1 && len < 64) {
			mgr[id - 1].id = id;
			mgr[id - 1].type = d[0];
			snprintf(mgr[id - 1].pin, 64, "%.*s", len - 1, (const char *)d + 1);
		}
	}
	return 0;
}
static void state_save(void)
{
	Buf b = { 0 };
	FILE *f;
	if (!statefile || !dirty) return;
	state_put(&b);
	if ((f = fopen(statefile, "wb"))) {
		fwrite(b.p, 1, b.n, f);
		fclose(f);
	}
	free(b.p);
	dirty = 0;
}

/* ---------------------------------------------------------------- symmetric */
static int cipher_run(const EVP_CIPHER *c, int enc, int pad, const u8 *key, const u8 *iv, const u8 *in, int n,
	Buf *o)
{
	EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
	int at = o->n, l1 = 0, l2 = 0;
	put(o, NULL, n + 32);
	int ok = EVP_CipherInit_ex(x, c, NULL, key, iv, enc) && EVP_CIPHER_CTX_set_padding(x, pad) &&
		EVP_CipherUpdate(x, o->p + at, &l1, in, n) && EVP_CipherFinal_ex(x, o->p + at + l1, &l2);
	EVP_CIPHER_CTX_free(x);
	o->n = ok ? at + l1 + l2 : at;
	return ok ? 0 : E_SYMOPERR;
}
/* algId: cipher in bits 8-15 (SM4 0x400, 3DES 0x1000, AES 0x2000), mode in the low byte (1 ECB 2 CBC 4 CFB 8 OFB) */
static int symm(int enc, int alg, const u8 *key, int kl, const u8 *iv, int ivl, const u8 *in, int n, Buf *o)
{
	int m = alg & 0xff, i = m == 1 ? 0 : m == 2 ? 1 : m == 4 ? 2 : m == 8 ? 3 : -1, a = alg & 0xff00;
	int bl = a == 0x1000 ? 8 : 16;
	const EVP_CIPHER *c = NULL;
	if (i < 0) return E_ALGNOTSUPPORT;
	if (a == 0x400 && kl == 16)
		c = (const EVP_CIPHER *[]){ EVP_sm4_ecb(), EVP_sm4_cbc(), EVP_sm4_cfb128(), EVP_sm4_ofb() }[i];
	if (a == 0x1000 && kl == 16)
		c = (const EVP_CIPHER *[]){ EVP_des_ede_ecb(), EVP_des_ede_cbc(), EVP_des_ede_cfb64(), EVP_des_ede_ofb() }[i];
	if (a == 0x1000 && kl == 24)
		c = (const EVP_CIPHER *[]){ EVP_des_ede3_ecb(), EVP_des_ede3_cbc(), EVP_des_ede3_cfb64(),
			EVP_des_ede3_ofb() }[i];
	if (a == 0x2000 && kl == 16)
		c = (const EVP_CIPHER *[]){ EVP_aes_128_ecb(), EVP_aes_128_cbc(), EVP_aes_128_cfb128(), EVP_aes_128_ofb() }[i];
	if (a == 0x2000 && kl == 24)
		c = (const EVP_CIPHER *[]){ EVP_aes_192_ecb(), EVP_aes_192_cbc(), EVP_aes_192_cfb128(), EVP_aes_192_ofb() }[i];
	if (a == 0x2000 && kl == 32)
		c = (const EVP_CIPHER *[]){ EVP_aes_256_ecb(), EVP_aes_256_cbc(), EVP_aes_256_cfb128(), EVP_aes_256_ofb() }[i];
	if (!c) return a == 0x400 || a == 0x1000 || a == 0x2000 ? E_KEYERR : E_ALGNOTSUPPORT;
	if (n <= 0 || n % bl || (i && ivl != bl)) return E_PARAM;
	return cipher_run(c, enc, 0, key, i ? iv : NULL, in, n, o);
}

/* ---------------------------------------------------------------- backup */
static void backup_make(void)
{
	Buf s = { 0 };
	u8 iv[16];
	RAND_bytes(iv, 16);
	put(&s, "CBOXSTAT", 8);
	state_put(&s);
	bk.n = 0;
	put(&bk, "CBK1", 4);          /* 4 + 16 + 16k bytes: never a multiple of the 4096-byte page */
	put(&bk, iv, 16);
	cipher_run(EVP_sm4_cbc(), 1, 1, bkey, iv, s.p, s.n, &bk);
	free(s.p);
	bk_on = 1;
}
static int restore_final(void)
{
	Buf s = { 0 };
	int rc = E_KEYERR;
	if (!rs_on || !rs_ok) return E_STEPERR;
	if (rs.n > 36 && memcmp(rs.p, "CBK1", 4) == 0 &&
		cipher_run(EVP_sm4_cbc(), 0, 1, rkey, rs.p + 4, rs.p + 20, rs.n - 20, &s) == 0 &&
		s.n >= 8 && memcmp(s.p, "CBOXSTAT", 8) == 0)
		rc = state_load(s.p + 8, s.n - 8);
	if (rc == 0) dirty = 1;
	free(s.p);
	rs_on = 0;
	return rc;
}
static int mgr_find(int id, const u8 *pin, int pl)
{
	for (int i = 0; i < NMGR; i++)
		if (mgr[i].id && (id ? mgr[i].id == id : 1) && (!pin || (strlen(mgr[i].pin) == (size_t)pl &&
			memcmp(mgr[i].pin, pin, pl) == 0)))
			return i;
	return -1;
}
static int pinlen(Rd *r) /* zero-terminated PIN in the rest of the body */
{
	const u8 *z = memchr(r->p + r->o, 0, rest(r));
	return z ? (int)(z - (r->p + r->o)) : rest(r);
}

/* ---------------------------------------------------------------- V1: SBoxCmd (msg ids and tags) */
typedef struct { int n, id[32], len[32]; const u8 *v[32]; } Tags;
static const u8 *tg(Tags *t, int id, int *len)
{
	for (int i = 0; i < t->n; i++)
		if (t->id[i] == id) { if (len) *len = t->len[i]; return t->v[i]; }
	if (len) *len = 0;
	return NULL;
}
static int ti(Tags *t, int id)
{
	int l;
	const u8 *v = tg(t, id, &l);
	return v && l >= 4 ? (int)be32(v) : 0;
}
static void tag(Buf *o, int id, const void *v, int n)
{
	put16(o, id);
	put16(o, n);
	put(o, v, n);
}
static int v1(int id, Tags *t, Buf *o)
{
	int idx = ti(t, 4133), n, l, l2, rc = 0;
	const u8 *v = tg(t, 4112, &n), *k = NULL, *c;
	u8 kp[96], b[236] = { 0 };
	char name[64] = "";
	Buf r = { 0 };
	if ((c = tg(t, 4120, &l)) && l < 64) memcpy(name, c, l);
	switch (id) {
	case 1003: /* GENRANDOM 4105 len -> 4106 */
		n = ti(t, 4105);
		if (n < 1 || n > 8192) return E_PARAM;
		put(&r, NULL, n);
		RAND_bytes(r.p, n);
		tag(o, 4106, r.p, n);
		break;
	case 1002: /* VERIFY_PIN 4103 pin, 4101 type */
		k = tg(t, 4103, &l);
		if (!k || (size_t)l != strlen(boxpin) || memcmp(k, boxpin, l)) return E_PARDENY;
		break;
	case 1005: /* EXP_PUBKEY_RSA 4133 -> 4132 RSArefPublicKey */
		if (!(rc = rsa_pub_idx(idx, &r))) tag(o, 4132, r.p, r.n);
		break;
	case 1017: /* EXP_PUBKEY_SM2 4133 -> 4129 bits|x|y */
		if ((rc = get_slot(idx, 2, &k))) break;
		put32(&r, 256);
		put(&r, k + 32, 64);
		tag(o, 4129, r.p, r.n);
		break;
	case 1015: /* GEN_KEYPAIR_SM2 4133 idx (0: only return), 4134 bits -> 4129 pub, 4128 prv */
		sm2_gen(kp);
		if (idx && (rc = set_slot(idx, 2, kp, 96))) break;
		put32(&r, 256);
		put(&r, kp + 32, 64);
		tag(o, 4129, r.p, 68);
		memcpy(r.p + 4, kp, 32);
		tag(o, 4128, r.p, 36);
		break;
	case 1010: /* GEN_KEYPAIR_RSA 4133, 4134 bits -> 4131 RSArefPrivateKey */
		if ((rc = rsa_gen(ti(t, 4134), 65537, &r)) || (idx && (rc = set_slot(idx, 1, r.p, r.n)))) break;
		tag(o, 4131, r.p, r.n);
		break;
	case 1007: /* PUBKEY_CALC_RSA [4132 key] 4133 4112 -> 4113 */
	case 1008: /* PRIKEY_CALC_RSA [4131 key] 4133 4112 -> 4113 */
		k = tg(t, id == 1007 ? 4132 : 4131, &l);
		if (k && l != (id == 1007 ? 516 : 1412) && l != (id == 1007 ? 1028 : 2820)) return E_PARAM;
		rc = k ? rsa_op(rsa_blob(k, l, id == 1008), id == 1008, v, n, &r) : rsa_idx(idx, id == 1008, v, n, &r);
		if (!rc) tag(o, 4113, r.p, r.n);
		break;
	case 1021: /* PUBKEY_ENCRYPT_SM2 [4129 key] 4133 4112 -> 4135 SM2refCipher x|y|M|clen|C[136] */
		if ((k = tg(t, 4129, &l)) && l >= 64) k += l - 64;
		else if (!(rc = get_slot(idx, 2, &k))) k += 32;
		if (rc || (rc = sm2_enc(k, v, n, b))) break;
		memmove(b + 100, b + 96, n);
		b[96] = n >> 24; b[97] = n >> 16; b[98] = n >> 8; b[99] = n;
		tag(o, 4135, b, 236);
		break;
	case 1020: /* PRVKEY_DECRYPT_SM2 [4128 key] 4133 4135 cipher -> 4113 */
		if ((k = tg(t, 4128, &l)) && l >= 32) k += l - 32;
		else rc = get_slot(idx, 2, &k);
		c = tg(t, 4135, &l2);
		if (rc) break;
		if (!c || l2 < 100 || (n = be32(c + 96)) > 136 || l2 < 100 + n) return E_PARAM;
		if (!(rc = sm2_dec(k, c, c + 64, c + 100, n, &r))) tag(o, 4113, r.p, r.n);
		break;
	case 1018: /* PRVKEY_SIGN_SM2 [4128 key] 4133 4112 hash -> 4130 r|s */
		if ((k = tg(t, 4128, &l)) && l >= 32) k += l - 32;
		else rc = get_slot(idx, 2, &k);
		if (rc || !v) return rc ? rc : E_PARAM;
		sm2_sign(k, v, n, &r);
		tag(o, 4130, r.p, 64);
		break;
	case 1019: /* PUBKEY_VERIFY_SM2 [4129 key] 4130 r|s 4133 4112 hash */
		if ((k = tg(t, 4129, &l)) && l >= 64) k += l - 64;
		else if (!(rc = get_slot(idx, 2, &k))) k += 32;
		c = tg(t, 4130, &l2);
		if (!rc && (!c || l2 < 64 || !v)) return E_PARAM;
		if (!rc) rc = sm2_verify(k, v, n, c);
		break;
	case 1009: /* INP_KEYPAIR_RSA 4131 prv 4133 */
		k = tg(t, 4131, &l);
		rc = k ? set_slot(idx, 1, k, l) : E_PARAM;
		break;
	case 1016: /* INP_KEYPAIR_SM2 4128 prv 4129 pub 4133 */
		k = tg(t, 4128, &l);
		c = tg(t, 4129, &l2);
		if (!k || !c || l < 32 || l2 < 64) return E_PARAM;
		memcpy(kp, k + l - 32, 32);
		memcpy(kp + 32, c + l2 - 64, 64);
		rc = set_slot(idx, 2, kp, 96);
		break;
	case 1012: /* READ_FILE 4120 name 4121 off 4123 len -> 4113 */
		if (!(rc = read_file(name, ti(t, 4121), ti(t, 4123), &r))) tag(o, 4113, r.p, r.n);
		break;
	case 1013: /* WRITE_FILE 4120 4121 4123 4112 */
		rc = v ? write_file(name, ti(t, 4121), v, n) : E_PARAM;
		break;
	default:
		rc = E_CMD;
	}
	free(r.p);
	return rc;
}
static void v1_frame(const u8 *ct, int L, Buf *out)
{
	u8 hdr[56] = { 0 };
	int ml = -1, rc = E_PARAM, pad;
	Buf pt = { 0 }, body = { 0 }, msg = { 0 };
	Tags t = { 0 };
	if (L % 8 == 0 && cipher_run(EVP_des_ede_cbc(), 0, 0, zero_key, zero_key, ct, L, &pt) == 0)
		ml = be32(pt.p);
	if (ml >= 56 && ml <= L - 4) { /* len4 | MsgHeader 56 | tags (id2 len2 value) | padding */
		Rd r = { pt.p + 60, ml - 56, 0, 0 };
		memcpy(hdr, pt.p + 4, 56);
		while (rest(&r) >= 4 && t.n < 32) {
			t.id[t.n] = (r.p[r.o] << 8) | r.p[r.o + 1];
			t.len[t.n] = (r.p[r.o + 2] << 8) | r.p[r.o + 3];
			r.o += 4;
			t.v[t.n] = gn(&r, t.len[t.n]);
			t.n++;
		}
		if (!r.bad && !rest(&r)) {
			if (inject > 0) inject--, rc = E_IOERR;
			else rc = v1(be32(hdr + 12), &t, &body);
		}
	}
	if (rc) body.n = 0;
	hdr[52] = rc >> 24; hdr[53] = rc >> 16; hdr[54] = rc >> 8; hdr[55] = rc;
	put32(&msg, 56 + body.n);
	put(&msg, hdr, 56);
	put(&msg, body.p, body.n);
	pad = 8 - msg.n % 8; /* CipherMsg.padding: 1..8 bytes of the pad length */
	for (int i = 0; i < pad; i++) put(&msg, (u8[]){ pad }, 1);
	put32(out, msg.n);
	cipher_run(EVP_des_ede_cbc(), 1, 0, zero_key, zero_key, msg.p, msg.n, out);
	free(pt.p); free(body.p); free(msg.p);
}

/* ---------------------------------------------------------------- V2: SBoxCmdV2 (int words, big-endian) */
static int rsa_ex_v2(int priv, Rd *r, Buf *o) /* bits | n | e [| d | p | q | dp | dq | coef] | len | data */
{
	for (int W = 256; W <= 512; W += 256) {
		int fl = 4 + (priv ? 3 * W + 5 * W / 2 : 2 * W), n;
		if (rest(r) < fl + 4) break;
		n = be32(r->p + r->o + fl);
		if (n == rest(r) - fl - 4)
			return rsa_op(rsa_blob(r->p + r->o, fl, priv), priv, r->p + r->o + fl + 4, n, o);
	}
	return E_PARAM;
}
#define CHK do { if (r->bad) return E_PARAM; } while (0)
static int v2(int cmd, Rd *r, Buf *o)
{
	int idx, n, w, rc = 0;
	const u8 *p, *q, *k;
	u8 kp[96], b[232];
	char name[64];
	switch (cmd) {
	case 0x0101: /* GETRANDOM len -> bytes */
		n = g32(r);
		if (n < 1 || n > 8192) return E_PARAM;
		put(o, NULL, n);
		RAND_bytes(o->p, n);
		return 0;
	case 0x0102: { /* GETDEVICEINFO -> DeviceInfo: issuer40 name16 serial16 ver std asym[2] sym hash buf */
		u8 d[104] = { 0 };
		memcpy(d, "cbox stand-in", 13);
		memcpy(d + 40, "CBOX-V2", 7);
		memcpy(d + 56, "0000000000000001", 16);
		int v[8] = { 0x00010000, 0x00010000, 0x00030000, 0x00030000, 0x3400, 0x7, 8192 };
		for (int i = 0; i < 7; i++) d[72 + 4 * i] = v[i] >> 24, d[73 + 4 * i] = v[i] >> 16, d[74 + 4 * i] = v[i] >> 8,
			d[75 + 4 * i] = v[i];
		put(o, d, 100);
		return 0;
	}
	case 0x0103: case 0x0104: /* IN_RSAPRIVOP / IN_RSAPUBCOP idx | len | data */
		idx = g32(r); n = g32(r); p = gn(r, n); CHK;
		return rsa_idx(idx, cmd == 0x0103, p, n, o);
	case 0x0105: case 0x0106: /* EX_RSAPRIVOP / EX_RSAPUBCOP */
		return rsa_ex_v2(cmd == 0x0105, r, o);
	case 0x0107: case 0x0109: /* IN_SM2SIGN idx | hash ; EX_SM2SIGN d32 | hash -> r|s */
		if (cmd == 0x0107) { idx = g32(r); CHK; if ((rc = get_slot(idx, 2, &k))) return rc; }
		else { k = gn(r, 32); CHK; }
		if (rest(r) < 1) return E_PARAM;
		return sm2_sign(k, r->p + r->o, rest(r), o);
	case 0x0108: case 0x010a: /* IN_SM2VERIFY idx | hash | r | s ; EX_SM2VERIFY x | y | hash | r | s */
		if (cmd == 0x0108) { idx = g32(r); CHK; if ((rc = get_slot(idx, 2, &k))) return rc; k += 32; }
		else { k = gn(r, 64); CHK; }
		if ((n = rest(r) - 64) < 1) return E_PARAM;
		return sm2_verify(k, r->p + r->o, n, r->p + r->o + n);
	case 0x010b: case 0x010d: /* IN_SM2DECRYPT idx | EX_SM2DECRYPT d32, then len(clen+96) | x | y | M | C */
		if (cmd == 0x010b) { idx = g32(r); CHK; if ((rc = get_slot(idx, 2, &k))) return rc; }
		else k = gn(r, 32);
		n = g32(r); p = gn(r, n); CHK;
		if (n <= 96) return E_PARAM;
		return sm2_dec(k, p, p + 64, p + 96, n - 96, o);
	case 0x010c: case 0x010e: /* IN_SM2ENCRYPT idx | EX_SM2ENCRYPT x|y, then len | data -> x|y|M|C */
		if (cmd == 0x010c) { idx = g32(r); CHK; if ((rc = get_slot(idx, 2, &k))) return rc; k += 32; }
		else k = gn(r, 64);
		n = g32(r); p = gn(r, n); CHK;
		if (!(rc = sm2_enc(k, p, n, b))) put(o, b, 96 + n);
		return rc;
	case 0x010f: /* EXPORT_RSAPUB idx -> RSArefPublicKey */
		idx = g32(r); CHK;
		return rsa_pub_idx(idx, o);
	case 0x0110: /* EXPORT_SM2PUB idx -> x|y */
		idx = g32(r); CHK;
		if (!(rc = get_slot(idx, 2, &k))) put(o, k + 32, 64);
		return rc;
	case 0x0111: /* GEN_EX_RSAKP bits | e -> RSArefPrivateKey */
		n = g32(r); w = g32(r); CHK;
		return rsa_gen(n, w, o);
	case 0x0112: /* GEN_EX_SM2KP -> x|y|d */
		sm2_gen(kp);
		put(o, kp + 32, 64);
		put(o, kp, 32);
		return 0;
	case 0x0113: { /* SYSM_CRYPT flag | alg | idx | klen key | ivlen iv | len data */
		int fl = g32(r), alg = g32(r), kl, il;
		idx = g32(r); kl = g32(r); k = gn(r, kl); il = g32(r); q = gn(r, il); n = g32(r); p = gn(r, n); CHK;
		if (!kl && idx) {
			if (idx < 1 || idx >= NSLOT || !kek[idx].len) return E_KEYNOTEXIST;
			k = kek[idx].k, kl = kek[idx].len;
		}
		return symm(fl == 1, alg, k, kl, q, il, p, n, o);
	}
	case 0x0115: case 0x0208: /* FILE_READ nlen name | off | len ; FILE_WRITE nlen name | off | len | data */
		n = g32(r); p = gn(r, n); w = g32(r); idx = g32(r);
		q = cmd == 0x0208 ? gn(r, idx) : NULL; CHK;
		if (n >= 64) return E_PARAM;
		snprintf(name, sizeof name, "%.*s", n, (const char *)p);
		return cmd == 0x0115 ? read_file(name, w, idx, o) : write_file(name, w, q, idx);
	case 0x011b: /* GET_KEY_INFO type | pos (from 1) | len -> one byte per key index 1..50 */
		w = g32(r); idx = g32(r); n = g32(r); CHK;
		for (int i = 1; i < NSLOT; i++)
			b[i - 1] = w == 1 ? (slot[i].type == 1 ? be32(slot[i].b) / 1024 : 0) : w == 2 ? slot[i].type == 2
				: kek[i].len;
		if (idx < 1 || idx > NSLOT || n < 0) return E_PARAM;
		put(o, b + idx - 1, n < NSLOT - idx ? n : NSLOT - idx);
		return 0;
	case 0x0201: /* IMPORT_RSAKP idx | RSArefPrivateKey */
		idx = g32(r); CHK;
		return set_slot(idx, 1, r->p + r->o, rest(r));
	case 0x0202: /* IMPORT_SM2KP idx | x|y | d */
		idx = g32(r); p = gn(r, 64); q = gn(r, 32); CHK;
		memcpy(kp, q, 32);
		memcpy(kp + 32, p, 64);
		return set_slot(idx, 2, kp, 96);
	case 0x0203: /* GEN_IN_RSAKP idx | bits | e */
		idx = g32(r); n = g32(r); w = g32(r); CHK;
		if (idx < 1 || idx >= NSLOT) return E_KEYNOTEXIST;
		return (rc = rsa_gen(n, w, o)) ? rc : (rc = set_slot(idx, 1, o->p, o->n), o->n = 0, rc);
	case 0x0204: /* GEN_IN_SM2KP idx */
		idx = g32(r); CHK;
		sm2_gen(kp);
		return set_slot(idx, 2, kp, 96);
	case 0x0210: case 0x0211: /* IMPORT_KEK idx | len | key ; GEN_IN_KEK idx | size (bytes, or bits) */
		idx = g32(r); n = g32(r);
		p = cmd == 0x0210 ? gn(r, n) : NULL; CHK;
		if (n > 32) n /= 8;
		if (idx < 1 || idx >= NSLOT) return E_KEYNOTEXIST;
		if (n != 16 && n != 24 && n != 32) return E_PARAM;
		kek[idx].len = n;
		if (p) memcpy(kek[idx].k, p, n); else RAND_bytes(kek[idx].k, n);
		dirty = 1;
		return 0;
	case 0x0212: /* DEL_IN_KEY type (1 RSA, 2 SM2, else KEK) | idx */
		w = g32(r); idx = g32(r); CHK;
		if (idx < 1 || idx >= NSLOT) return E_KEYNOTEXIST;
		if (w == 1 || w == 2) return slot[idx].type == w ? set_slot(idx, 0, NULL, 0) : E_KEYNOTEXIST;
		if (!kek[idx].len) return E_KEYNOTEXIST;
		kek[idx].len = 0;
		dirty = 1;
		return 0;
	case 0x0213: /* BACKUP_INIT 0 | len | password  or  1 | 0 | n | t */
		w = g32(r); n = g32(r); CHK;
		if (w == 0) sm3(r->p + r->o, rest(r), NULL, 0, NULL, 0, b), memcpy(bkey, b, 16);
		else RAND_bytes(bkey, 16);
		for (int i = 0; i < NMGR; i++) mgr[i].hascomp = 0;
		backup_make();
		return 0;
	case 0x0219: case 0x0220: /* BACKUP_EXPCOMP / RESTORE_IMPCOMP id | pin\0 */
		idx = g32(r); CHK;
		if ((cmd == 0x0219 ? !bk_on : !rs_on)) return E_STEPERR;
		if ((w = mgr_find(idx, r->p + r->o, pinlen(r))) < 0) return E_PARDENY;
		if (cmd == 0x0219) { memcpy(mgr[w].comp, bkey, 16); mgr[w].hascomp = 1; return 0; }
		if (!mgr[w].hascomp) return E_KEYNOTEXIST;
		memcpy(rkey, mgr[w].comp, 16);
		rs_ok = ++rs_n >= rs_t;
		return 0;
	case 0x0214: /* BACKUP_DOWNLOAD pos | len */
		w = g32(r); n = g32(r); CHK;
		if (!bk_on) return E_STEPERR;
		if (w < 0 || w > bk.n || n < 0) return E_FILEOFSERR;
		put(o, bk.p + w, n < bk.n - w ? n : bk.n - w);
		return 0;
	case 0x0215: /* BACKUP_FINAL */
		bk_on = 0;
		bk.n = 0;
		return 0;
	case 0x0216: /* RESTORE_INIT 1 | len | password  or  1 | 0 | n | t */
		g32(r); n = g32(r); CHK;
		rs.n = 0;
		rs_on = 1;
		if (n == 0 && rest(r) == 8) {
			g32(r);
			rs_t = g32(r), rs_n = 0, rs_ok = 0;
		} else {
			sm3(r->p + r->o, rest(r), NULL, 0, NULL, 0, b);
			memcpy(rkey, b, 16);
			rs_ok = 1;
		}
		return 0;
	case 0x0217: /* RESTORE_UPLOAD pos | len | data */
		w = g32(r); n = g32(r); p = gn(r, n); CHK;
		if (!rs_on) return E_STEPERR;
		if (w < 0 || w > rs.n) return E_FILEOFSERR;
		rs.n = w;
		put(&rs, p, n);
		return 0;
	case 0x0218: /* RESTORE_FINAL */
		return restore_final();
	case 0x0241: /* LOGIN pin\0 -> id */
		if ((w = mgr_find(0, r->p + r->o, pinlen(r))) < 0) return E_PARDENY;
		put32(o, mgr[w].id);
		return 0;
	case 0x0242: case 0x0245: /* LOGOUT id ; DEL_USER id */
		idx = g32(r); CHK;
		if ((w = mgr_find(idx, NULL, 0)) < 0) return E_PARAM;
		if (cmd == 0x0245) memset(&mgr[w], 0, sizeof mgr[w]), dirty = 1;
		return 0;
	case 0x0244: /* ADD_USER type | pin\0 -> id */
		w = g32(r); CHK;
		n = pinlen(r);
		if (n < 1 || n >= 64) return E_PARAM;
		for (int i = 0; i < NMGR; i++)
			if (!mgr[i].id) {
				mgr[i].id = i + 1;
				mgr[i].type = w;
				snprintf(mgr[i].pin, 64, "%.*s", n, (const char *)r->p + r->o);
				put32(o, i + 1);
				dirty = 1;
				return 0;
			}
		return E_NOTSUPPORT;
	case 0x0246: /* GET_USER -> ids of the managers */
		for (int i = 0; i < NMGR; i++)
			if (mgr[i].id) put32(o, mgr[i].id);
		return 0;
	case 0x0247: /* INIT_DEV */
		state_default();
		return 0;
	}
	return E_V2CMD;
}
static void v2_frame(const u8 *m, int L, Buf *out, int known)
{
	int cmd = be32(m + 4), sn = be32(m + 8), rc;
	Rd r = { m + 20, L - 20, 0, 0 };
	Buf body = { 0 };
	if (!known) rc = E_V2CMD;
	else if (inject > 0 && !skew && cmd > 0 && cmd < 0x1000) inject--, rc = E_V2REPAIR;
	else rc = v2(cmd, &r, &body);
	if (rc) body.n = 0;
	if (skew > 0 && cmd > 0 && cmd < 0x1000) skew--, sn++; /* -s: an answer carrying another sn */
	put32(out, 20 + body.n); /* len (counts the header) | errCode | sn | ver 2 | keep 0 | body */
	put32(out, rc);
	put32(out, sn);
	put32(out, 2);
	put32(out, 0);
	put(out, body.p, body.n);
	free(body.p);
}

/* ---------------------------------------------------------------- network */
static int rdall(int fd, u8 *p, int n)
{
	for (int m; n > 0; p += m, n -= m)
		if ((m = read(fd, p, n)) <= 0) return -1;
	return 0;
}
static void *conn(void *a)
{
	int fd = (int)(intptr_t)a;
	u8 h[4], *m;
	for (;;) {
		Buf out = { 0 };
		if (rdall(fd, h, 4)) break;
		uint32_t L = be32(h);
		if (L < 20 || L > (1 << 20)) break;       /* e.g. the 4 bytes the probe leaves behind in V2 */
		m = malloc(L + 4);
		memcpy(m, h, 4);
		if (rdall(fd, m + 4, L - 4)) { free(m); break; }
		/* a V2 frame: len counts itself, ver 2, keep 0 */
		int isv2 = be32(m + 12) == 2 && be32(m + 16) == 0;
		if (mode == 1 && !isv2 && rdall(fd, m + L, 4)) { free(m); break; }
		pthread_mutex_lock(&mu);
		if (mode == 1 && !isv2) v1_frame(m + 4, L, &out);
		else v2_frame(m, L, &out, mode == 2);      /* V1 box: a V2 frame gets "unknown command" */
		state_save();
		pthread_mutex_unlock(&mu);
		free(m);
		int ok = write(fd, out.p, out.n) == out.n;
		free(out.p);
		if (!ok) break;
	}
	close(fd);
	return NULL;
}
int main(int argc, char **argv)
{
	int o, s, one = 1;
	struct sockaddr_in a = { .sin_family = AF_INET };
	while ((o = getopt(argc, argv, "v:k:p:r:s:")) != -1) {
		if (o == 'v') mode = atoi(optarg) == 2 ? 2 : 1;
		else if (o == 'k') statefile = optarg;
		else if (o == 'p') boxpin = optarg;
		else if (o == 'r') inject = atoi(optarg);
		else if (o == 's') skew = atoi(optarg);
		else goto usage;
	}
	if (optind != argc - 1) {
	usage:
		fprintf(stderr, "usage: %s [-v 1|2] [-k statefile] [-p pin] [-r n] [-s n] PORT\n", argv[0]);
		return 2;
	}
	signal(SIGPIPE, SIG_IGN);
	grp = EC_GROUP_new_by_curve_name(NID_sm2);
	ord = EC_GROUP_get0_order(grp);
	state_default();
	FILE *f = statefile ? fopen(statefile, "rb") : NULL;
	if (f) {
		Buf b = { 0 };
		u8 t[4096];
		for (size_t n; (n = fread(t, 1, sizeof t, f)) > 0; ) put(&b, t, n);
		fclose(f);
		if (state_load(b.p, b.n)) fprintf(stderr, "cbox: bad state file %s\n", statefile);
		free(b.p);
	}
	dirty = 0;
	a.sin_port = htons(atoi(argv[optind]));
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	s = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 64)) { perror("cbox: bind"); return 1; }
	printf("cbox V%d listening on 127.0.0.1:%s\n", mode, argv[optind]);
	fflush(stdout);
	for (;;) {
		int c = accept(s, NULL, NULL);
		pthread_t th;
		if (c < 0) continue;
		setsockopt(c, IPPROTO_TCP, 1 /* TCP_NODELAY */, &one, sizeof one);
		if (pthread_create(&th, NULL, conn, (void *)(intptr_t)c)) close(c);
		else pthread_detach(th);
	}
}
