/*
 * sr25519.c - sr25519 for the local replacement of the native library aura_crypto (the real
 * library is not in the tree and not served by any registry). Schnorr signatures over
 * ristretto255 as schnorrkel makes them: a Merlin transcript (STROBE-128 over keccak-f[1600])
 * with signing context "substrate", as Substrate signs. Group and scalar arithmetic is libsodium's.
 */
#include <string.h>
#include <sodium.h>

#include "internal.h"

/* ---------- keccak-f[1600] ---------- */

static const uint64_t RC[24] = {
    0x0000000000000001ULL, 0x0000000000008082ULL, 0x800000000000808aULL, 0x8000000080008000ULL,
    0x000000000000808bULL, 0x0000000080000001ULL, 0x8000000080008081ULL, 0x8000000000008009ULL,
    0x000000000000008aULL, 0x0000000000000088ULL, 0x0000000080008009ULL, 0x000000008000000aULL,
    0x000000008000808bULL, 0x800000000000008bULL, 0x8000000000008089ULL, 0x8000000000008003ULL,
    0x8000000000008002ULL, 0x8000000000000080ULL, 0x000000000000800aULL, 0x800000008000000aULL,
    0x8000000080008081ULL, 0x8000000000008080ULL, 0x0000000080000001ULL, 0x8000000080008008ULL};
static const int ROT[24] = {1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14,
                            27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44};
static const int PI[24] = {10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4,
                           15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1};

#define ROTL(x, n) (((x) << (n)) | ((x) >> (64 - (n))))

static void keccakf(uint8_t s8[200]) {
    uint64_t s[25], bc[5], t;
    for (int i = 0; i < 25; i++) {
        s[i] = 0;
        for (int j = 0; j < 8; j++) s[i] |= (uint64_t)s8[8 * i + j] << (8 * j);
    }
    for (int r = 0; r < 24; r++) {
        for (int i = 0; i < 5; i++) bc[i] = s[i] ^ s[i + 5] ^ s[i + 10] ^ s[i + 15] ^ s[i + 20];
        for (int i = 0; i < 5; i++) {
            t = bc[(i + 4) % 5] ^ ROTL(bc[(i + 1) % 5], 1);
            for (int j = 0; j < 25; j += 5) s[j + i] ^= t;
        }
        t = s[1];
        for (int i = 0; i < 24; i++) {
            uint64_t x = s[PI[i]];
            s[PI[i]] = ROTL(t, ROT[i]);
            t = x;
        }
        for (int j = 0; j < 25; j += 5) {
            for (int i = 0; i < 5; i++) bc[i] = s[j + i];
            for (int i = 0; i < 5; i++) s[j + i] ^= ~bc[(i + 1) % 5] & bc[(i + 2) % 5];
        }
        s[0] ^= RC[r];
    }
    for (int i = 0; i < 25; i++)
        for (int j = 0; j < 8; j++) s8[8 * i + j] = (uint8_t)(s[i] >> (8 * j));
}

/* ---------- STROBE-128, the subset Merlin uses ---------- */

#define STROBE_R 166
enum { F_I = 1, F_A = 2, F_C = 4, F_T = 8, F_M = 16, F_K = 32 };
typedef struct { uint8_t st[200], pos, pos_begin, flags; } strobe;

static void run_f(strobe *s) {
    s->st[s->pos] ^= s->pos_begin;
    s->st[s->pos + 1] ^= 0x04;
    s->st[STROBE_R + 1] ^= 0x80;
    keccakf(s->st);
    s->pos = s->pos_begin = 0;
}

static void absorb(strobe *s, const uint8_t *d, size_t n) {
    for (size_t i = 0; i < n; i++) { s->st[s->pos++] ^= d[i]; if (s->pos == STROBE_R) run_f(s); }
}

static void overwrite(strobe *s, const uint8_t *d, size_t n) {
    for (size_t i = 0; i < n; i++) { s->st[s->pos++] = d[i]; if (s->pos == STROBE_R) run_f(s); }
}

static void squeeze(strobe *s, uint8_t *d, size_t n) {
    for (size_t i = 0; i < n; i++) {
        d[i] = s->st[s->pos];
        s->st[s->pos++] = 0;
        if (s->pos == STROBE_R) run_f(s);
    }
}

static void begin_op(strobe *s, uint8_t flags) {
    uint8_t old[2] = {s->pos_begin, flags};
    s->pos_begin = (uint8_t)(s->pos + 1);
    s->flags = flags;
    absorb(s, old, 2);
    if ((flags & (F_C | F_K)) && s->pos != 0) run_f(s);
}

static void meta_ad(strobe *s, const void *d, size_t n, int more) {
    if (!more) begin_op(s, F_M | F_A);
    absorb(s, d, n);
}

static void ad(strobe *s, const uint8_t *d, size_t n) { begin_op(s, F_A); absorb(s, d, n); }
static void prf(strobe *s, uint8_t *d, size_t n) { begin_op(s, F_I | F_A | F_C); squeeze(s, d, n); }
static void key(strobe *s, const uint8_t *d, size_t n) { begin_op(s, F_A | F_C); overwrite(s, d, n); }

/* ---------- Merlin transcript ---------- */

static void le32(uint8_t b[4], size_t v) {
    for (int i = 0; i < 4; i++) b[i] = (uint8_t)(v >> (8 * i));
}

static void t_append(strobe *t, const char *label, const uint8_t *m, size_t n) {
    uint8_t l[4];
    le32(l, n);
    meta_ad(t, label, strlen(label), 0);
    meta_ad(t, l, 4, 1);
    ad(t, m, n);
}

static void t_challenge(strobe *t, const char *label, uint8_t *out, size_t n) {
    uint8_t l[4];
    le32(l, n);
    meta_ad(t, label, strlen(label), 0);
    meta_ad(t, l, 4, 1);
    prf(t, out, n);
}

static void t_init(strobe *t, const char *label) {
    memset(t, 0, sizeof *t);
    const uint8_t head[6] = {1, STROBE_R + 2, 1, 0, 1, 96};
    memcpy(t->st, head, 6);
    memcpy(t->st + 6, "STROBEv1.0.2", 12);
    keccakf(t->st);
    meta_ad(t, "Merlin v1.0", 11, 0);
    t_append(t, "dom-sep", (const uint8_t *)label, strlen(label));
}

/* signing_context(b"substrate").bytes(msg), then the start of schnorrkel's sign/verify. */
static void sig_transcript(strobe *t, const uint8_t *msg, size_t n, const uint8_t pk[32]) {
    t_init(t, "SigningContext");
    t_append(t, "", (const uint8_t *)"substrate", 9);
    t_append(t, "sign-bytes", msg, n);
    t_append(t, "proto-name", (const uint8_t *)"Schnorr-sig", 11);
    t_append(t, "sign:pk", pk, 32);
}

/* ---------- schnorrkel ---------- */

/* MiniSecretKey::expand(ExpandEd25519): clamped SHA-512 half divided by the cofactor, and nonce. */
void sr25519_from_mini(const uint8_t mini[32], uint8_t sk[32], uint8_t nonce[32], uint8_t pk[32]) {
    uint8_t h[64];
    crypto_hash_sha512(h, mini, 32);
    h[0] &= 248; h[31] &= 63; h[31] |= 64;
    for (int i = 0; i < 32; i++) sk[i] = (uint8_t)(h[i] >> 3 | (i < 31 ? h[i + 1] << 5 : 0));
    memcpy(nonce, h + 32, 32);
    crypto_scalarmult_ristretto255_base(pk, sk);
    sodium_memzero(h, sizeof h);
}

int sr25519_sign(uint8_t sig[64], const uint8_t sk[32], const uint8_t nonce[32],
                 const uint8_t pk[32], const uint8_t *msg, size_t n) {
    strobe t, rng;
    uint8_t wide[64], r[32], k[32], kx[32], rnd[32], l[4];
    sig_transcript(&t, msg, n, pk);
    /* witness_scalar(b"signing", &[nonce]): Merlin's TranscriptRng keyed with the nonce and fresh
       randomness, read as 64 bytes and reduced. */
    rng = t;
    le32(l, 32);
    meta_ad(&rng, "signing", 7, 0);
    meta_ad(&rng, l, 4, 1);
    key(&rng, nonce, 32);
    randombytes_buf(rnd, sizeof rnd);
    meta_ad(&rng, "rng", 3, 0);
    key(&rng, rnd, 32);
    le32(l, 64);
    meta_ad(&rng, l, 4, 0);
    prf(&rng, wide, 64);
    crypto_core_ristretto255_scalar_reduce(r, wide);
    crypto_scalarmult_ristretto255_base(sig, r);          /* R */
    t_append(&t, "sign:R", sig, 32);
    t_challenge(&t, "sign:c", wide, 64);
    crypto_core_ristretto255_scalar_reduce(k, wide);
    crypto_core_ristretto255_scalar_mul(kx, k, sk);
    crypto_core_ristretto255_scalar_add(sig + 32, kx, r);  /* s = k*key + r */
    sig[63] |= 0x80;                                       /* schnorrkel marker */
    sodium_memzero(&rng, sizeof rng);
    sodium_memzero(r, sizeof r);
    return 0;
}

int sr25519_verify(const uint8_t sig[64], const uint8_t pk[32], const uint8_t *msg, size_t n) {
    strobe t;
    uint8_t s[32], wide[64] = {0}, chk[32], k[32], sB[32], kA[32], R[32];
    if (!(sig[63] & 0x80)) return 0;
    memcpy(s, sig + 32, 32);
    s[31] &= 0x7f;
    memcpy(wide, s, 32);
    crypto_core_ristretto255_scalar_reduce(chk, wide);
    if (memcmp(chk, s, 32) != 0) return 0;                 /* s must be canonical */
    if (!crypto_core_ristretto255_is_valid_point(pk)) return 0;
    sig_transcript(&t, msg, n, pk);
    t_append(&t, "sign:R", sig, 32);
    t_challenge(&t, "sign:c", wide, 64);
    crypto_core_ristretto255_scalar_reduce(k, wide);
    if (crypto_scalarmult_ristretto255_base(sB, s) != 0) return 0;
    if (crypto_scalarmult_ristretto255(kA, k, pk) != 0) return 0;
    if (crypto_core_ristretto255_sub(R, sB, kA) != 0) return 0;
    return sodium_memcmp(R, sig, 32) == 0;                  /* s*B - k*A == R */
}
