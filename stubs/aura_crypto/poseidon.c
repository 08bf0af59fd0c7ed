/*
 * poseidon.c - Poseidon hash for the local replacement of the native library aura_crypto (the
 * real library is not in the tree and not served by any registry). Circom's Poseidon over the
 * BN254 scalar field: x^5 S-box, t = inputs + 1, 8 full rounds, circomlib's partial round counts,
 * state = [0, inputs...], output = state[0]. Round constants and the Cauchy MDS matrix are
 * regenerated on every call with the Grain LFSR procedure of the Poseidon reference parameter
 * script (field 1, S-box 0, 254-bit field, t, R_F, R_P), which is where circomlib's tables come
 * from, so no tables are embedded.
 */
#include <stdlib.h>
#include <string.h>
#include <gmp.h>

#include "internal.h"

#define MAX_INPUTS 16
static const int ROUNDS_P[MAX_INPUTS] = {56, 57, 56, 60, 60, 63, 64, 63, 60, 66, 60, 65, 70, 60, 64, 68};
static const char *const BN254_R =
    "21888242871839275222246405745257275088548364400416034343698204186575808495617";

typedef unsigned __int128 u128;

/* 80-bit LFSR; bit i holds sequence element i (element 0 is the oldest). */
static int lfsr_step(u128 *s) {
    u128 v = *s;
    int b = (int)((v >> 62 ^ v >> 51 ^ v >> 38 ^ v >> 23 ^ v >> 13 ^ v) & 1);
    *s = v >> 1 | (u128)b << 79;
    return b;
}

/* Self-shrinking output: of each pair of bits, keep the second when the first is 1. */
static int grain_bit(u128 *s) {
    for (;;) {
        int b1 = lfsr_step(s), b2 = lfsr_step(s);
        if (b1) return b2;
    }
}

static void grain_init(u128 *s, int t, int rf, int rp) {
    const int val[7] = {1, 0, 254, t, rf, rp, 0x3fffffff}, width[7] = {2, 4, 12, 12, 10, 10, 30};
    int pos = 0;
    *s = 0;
    for (int f = 0; f < 7; f++)
        for (int i = width[f] - 1; i >= 0; i--, pos++) *s |= (u128)(val[f] >> i & 1) << pos;
    for (int i = 0; i < 160; i++) lfsr_step(s);
}

static void grain_int(u128 *s, mpz_t x) {
    mpz_set_ui(x, 0);
    for (int i = 0; i < 254; i++) {
        mpz_mul_2exp(x, x, 1);
        if (grain_bit(s)) mpz_add_ui(x, x, 1);
    }
}

/* hash = Poseidon(in[0..n)), all values already reduced mod p. */
static void poseidon(int n, mpz_t *in, mpz_t p, mpz_t out) {
    int t = n + 1, rf = 8, rp = ROUNDS_P[n - 1], nc = (rf + rp) * t;
    u128 g;
    mpz_t *c = malloc(sizeof(mpz_t) * (size_t)nc), m[MAX_INPUTS + 1][MAX_INPUTS + 1];
    mpz_t xy[2 * (MAX_INPUTS + 1)], st[MAX_INPUTS + 1], nx[MAX_INPUTS + 1], tmp;
    mpz_init(tmp);
    grain_init(&g, t, rf, rp);
    for (int i = 0; i < nc; i++) {
        mpz_init(c[i]);
        do grain_int(&g, c[i]); while (mpz_cmp(c[i], p) >= 0);
    }
    /* Cauchy matrix m[i][j] = 1 / (x_i + y_j) from 2t distinct field elements. */
    for (int i = 0; i < 2 * t; i++) mpz_init(xy[i]);
    for (int dup = 1; dup;) {
        dup = 0;
        for (int i = 0; i < 2 * t; i++) { grain_int(&g, xy[i]); mpz_mod(xy[i], xy[i], p); }
        for (int i = 0; i < 2 * t; i++)
            for (int j = 0; j < i; j++) dup |= mpz_cmp(xy[i], xy[j]) == 0;
    }
    for (int i = 0; i < t; i++)
        for (int j = 0; j < t; j++) {
            mpz_init(m[i][j]);
            mpz_add(tmp, xy[i], xy[t + j]);
            mpz_invert(m[i][j], tmp, p); /* x_i + y_j = 0 does not happen for circom's widths */
        }
    for (int i = 0; i < t; i++) {
        mpz_init(nx[i]);
        if (i) mpz_init_set(st[i], in[i - 1]); else mpz_init(st[i]); /* state = [0, inputs] */
    }
    for (int r = 0; r < rf + rp; r++) {
        int full = r < rf / 2 || r >= rf / 2 + rp;
        for (int i = 0; i < t; i++) {
            mpz_add(st[i], st[i], c[r * t + i]);
            if (full || i == 0) mpz_powm_ui(st[i], st[i], 5, p);
        }
        for (int i = 0; i < t; i++) {
            mpz_set_ui(nx[i], 0);
            for (int j = 0; j < t; j++) mpz_addmul(nx[i], m[i][j], st[j]);
        }
        for (int i = 0; i < t; i++) mpz_mod(st[i], nx[i], p);
    }
    mpz_set(out, st[0]);
    for (int i = 0; i < nc; i++) mpz_clear(c[i]);
    for (int i = 0; i < 2 * t; i++) mpz_clear(xy[i]);
    for (int i = 0; i < t; i++) {
        mpz_clears(st[i], nx[i], NULL);
        for (int j = 0; j < t; j++) mpz_clear(m[i][j]);
    }
    mpz_clear(tmp);
    free(c);
}

/* Parses a decimal or 0x-hex integer (a leading '-' allowed) and reduces it mod p. */
static int field_in(mpz_t x, const char *s, mpz_t p) {
    int neg = s[0] == '-', r;
    const char *d = s + neg;
    int hex = d[0] == '0' && (d[1] == 'x' || d[1] == 'X');
    if (!*d || strchr(d, ' ')) return -1;
    r = mpz_set_str(x, hex ? d + 2 : d, hex ? 16 : 10);
    if (r != 0) return -1;
    if (neg) mpz_neg(x, x);
    mpz_mod(x, x, p);
    return 0;
}

AURA_API char *aura_poseidon_json(int width, const char *inputs_json) {
    mpz_t in[MAX_INPUTS], p, out;
    int n = 0, ok = 1;
    char *res, dec[100];
    if (width < 1 || width > MAX_INPUTS) return json_error("unsupported width (1..16)");
    if (!inputs_json || !j_valid(inputs_json) || *j_ws(inputs_json) != '[')
        return json_error("inputs must be a JSON array");
    mpz_init_set_str(p, BN254_R, 10);
    for (const char *e = j_first(inputs_json); e && ok; e = j_next(e)) {
        char *s = n < width ? j_text(e) : NULL;
        if (!s) { ok = 0; break; }
        mpz_init(in[n++]);
        ok = field_in(in[n - 1], s, p) == 0;
        free(s);
    }
    if (!ok || n != width) res = json_error("expected as many integer inputs as the width");
    else {
        buf b = {0};
        mpz_init(out);
        poseidon(width, in, p, out);
        mpz_get_str(dec, 10, out);
        b_puts(&b, "{\"ok\":true,\"output\":");
        b_jstr(&b, dec);
        b_puts(&b, "}");
        res = b_done(&b);
        mpz_clear(out);
    }
    for (int i = 0; i < n; i++) mpz_clear(in[i]);
    mpz_clear(p);
    return res;
}
