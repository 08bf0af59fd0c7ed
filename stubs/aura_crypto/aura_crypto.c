/*
 * aura_crypto.c - local replacement for the native library aura_crypto, which is not in the tree
 * and not served by any registry. Written from its callers (identity/AuraNative.kt and
 * identity/NativeCrypto.kt). Every exported function returns a malloc'd NUL-terminated JSON text
 * that the caller releases with aura_string_free.
 *
 * Key derivation follows Substrate (sp-core / substrate-bip39), so results match other Substrate
 * tools for the same phrase:
 *   entropy     = BIP-39 English words -> entropy bytes (checksum checked)
 *   mini-secret = PBKDF2-HMAC-SHA512(entropy, "mnemonic" + password, 2048 rounds)[0..32]
 *   ed25519     = key pair with seed = mini-secret
 *   sr25519     = schnorrkel MiniSecretKey::expand_to_keypair(ExpandEd25519) of the mini-secret
 *   addresses   = SS58 with prefix 42 (generic Substrate), checksum blake2b-512("SS58PRE" || data)
 *   key agreement (this library's own choice, nothing standard):
 *                 seed = BLAKE2b-256("aura-key-agreement" || mini-secret), an ed25519 key pair
 *                 from that seed (keyAgreementEd25519 = its public key) and the X25519 form of that
 *                 public key (crypto_sign_ed25519_pk_to_curve25519) as keyAgreementX25519.
 * Messages are signed and verified as the raw bytes of the C string received (up to its NUL).
 * Public keys and signatures are 0x-prefixed lower-case hex.
 */
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sodium.h>

#include "internal.h"

#define SS58_PREFIX 42

/* ---------- JSON output ---------- */

void b_add(buf *b, const char *s, size_t n) {
    if (b->oom) return;
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 256;
        while (c < b->n + n + 1) c *= 2;
        char *q = realloc(b->p, c);
        if (!q) { b->oom = 1; return; }
        b->p = q; b->cap = c;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

void b_puts(buf *b, const char *s) { b_add(b, s, strlen(s)); }

void b_jstr(buf *b, const char *s) {
    b_puts(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        char e[8];
        if (c == '"' || c == '\\') { e[0] = '\\'; e[1] = (char)c; b_add(b, e, 2); }
        else if (c < 0x20) { snprintf(e, sizeof e, "\\u%04x", c); b_puts(b, e); }
        else b_add(b, s, 1);
    }
    b_puts(b, "\"");
}

void b_hex(buf *b, const uint8_t *d, size_t n) {
    char h[2 * 64 + 1];
    b_puts(b, "\"0x");
    for (size_t i = 0; i < n; i += 64) {
        size_t k = n - i < 64 ? n - i : 64;
        sodium_bin2hex(h, sizeof h, d + i, k);
        b_puts(b, h);
    }
    b_puts(b, "\"");
}

char *b_done(buf *b) {
    if (b->oom) { free(b->p); return NULL; }
    return b->p;
}

char *json_error(const char *msg) {
    buf b = {0};
    b_puts(&b, "{\"ok\":false,\"error\":");
    b_jstr(&b, msg);
    b_puts(&b, "}");
    return b_done(&b);
}

/* ---------- JSON input ---------- */

const char *j_ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static const char *skip_str(const char *p) {
    for (p++; *p; p++) {
        if (*p == '\\') { if (!*++p) return NULL; }
        else if (*p == '"') return p + 1;
    }
    return NULL;
}

static const char *skip_depth(const char *p, int depth) {
    p = j_ws(p);
    if (!p || !*p || depth > 64) return NULL;
    if (*p == '"') return skip_str(p);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = j_ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                p = j_ws(p);
                if (*p != '"' || !(p = skip_str(p))) return NULL;
                p = j_ws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = skip_depth(p, depth + 1))) return NULL;
            p = j_ws(p);
            if (*p == ',') { p++; continue; }
            return *p == close ? p + 1 : NULL;
        }
    }
    const char *q = p;
    while (isalnum((unsigned char)*q) || *q == '-' || *q == '+' || *q == '.') q++;
    return q > p ? q : NULL;
}

const char *j_skip(const char *p) { return skip_depth(p, 0); }

int j_valid(const char *doc) {
    const char *e = j_skip(doc);
    return e && !*j_ws(e);
}

const char *j_get(const char *obj, const char *key) {
    const char *p = j_ws(obj);
    size_t k = strlen(key);
    if (!p || *p != '{') return NULL;
    p = j_ws(p + 1);
    while (*p == '"') {
        int match = strncmp(p + 1, key, k) == 0 && p[k + 1] == '"';
        if (!(p = skip_str(p))) return NULL;
        p = j_ws(p);
        if (*p++ != ':') return NULL;
        p = j_ws(p);
        if (match) return p;
        if (!(p = j_skip(p))) return NULL;
        p = j_ws(p);
        if (*p != ',') return NULL;
        p = j_ws(p + 1);
    }
    return NULL;
}

const char *j_first(const char *arr) {
    const char *p = j_ws(arr);
    if (!p || *p != '[') return NULL;
    p = j_ws(p + 1);
    return *p == ']' ? NULL : p;
}

const char *j_next(const char *elem) {
    const char *p = j_ws(j_skip(elem));
    return p && *p == ',' ? j_ws(p + 1) : NULL;
}

static void put_utf8(buf *b, unsigned cp) {
    char u[4];
    if (cp < 0x80) { u[0] = (char)cp; b_add(b, u, 1); }
    else if (cp < 0x800) { u[0] = (char)(0xc0 | cp >> 6); u[1] = (char)(0x80 | (cp & 63)); b_add(b, u, 2); }
    else {
        u[0] = (char)(0xe0 | cp >> 12); u[1] = (char)(0x80 | ((cp >> 6) & 63));
        u[2] = (char)(0x80 | (cp & 63)); b_add(b, u, 3);
    }
}

char *j_text(const char *p) {
    const char *e = j_skip(p);
    buf b = {0};
    if (!e) return NULL;
    p = j_ws(p);
    if (*p != '"') { b_add(&b, p, (size_t)(e - p)); return b_done(&b); }
    b_add(&b, "", 0);
    for (p++; p < e - 1; p++) {
        if (*p != '\\') { b_add(&b, p, 1); continue; }
        char c = *++p, o = c;
        switch (c) {
        case 'b': o = '\b'; break;
        case 'f': o = '\f'; break;
        case 'n': o = '\n'; break;
        case 'r': o = '\r'; break;
        case 't': o = '\t'; break;
        case 'u': {
            unsigned cp = 0;
            for (int i = 0; i < 4 && isxdigit((unsigned char)p[1]); i++, p++)
                cp = cp * 16 + (unsigned)(isdigit((unsigned char)p[1]) ? p[1] - '0' : (tolower(p[1]) - 'a' + 10));
            put_utf8(&b, cp);
            continue;
        }
        }
        b_add(&b, &o, 1);
    }
    return b_done(&b);
}

/* ---------- hex, base58, SS58 ---------- */

static int hex_decode(const char *s, uint8_t *out, size_t n) {
    size_t got = 0;
    if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X')) s += 2;
    if (strlen(s) != 2 * n) return -1;
    return sodium_hex2bin(out, n, s, 2 * n, NULL, &got, NULL) == 0 && got == n ? 0 : -1;
}

static const char B58[] = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

static void b58_encode(const uint8_t *in, size_t n, char *out) {
    uint8_t d[96] = {0};
    size_t len = 0, k = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned carry = in[i];
        for (size_t j = 0; j < len; j++) { carry += d[j] * 256u; d[j] = carry % 58; carry /= 58; }
        while (carry) { d[len++] = carry % 58; carry /= 58; }
    }
    for (size_t i = 0; i < n && in[i] == 0; i++) out[k++] = '1';
    while (len) out[k++] = B58[d[--len]];
    out[k] = 0;
}

static int b58_decode(const char *s, uint8_t *out, size_t max) {
    uint8_t b[64] = {0};
    size_t len = 0, zeros = 0;
    for (const char *c = s; *c; c++) {
        const char *q = strchr(B58, *c);
        if (!q) return -1;
        unsigned carry = (unsigned)(q - B58);
        for (size_t j = 0; j < len; j++) { carry += b[j] * 58u; b[j] = carry & 255; carry >>= 8; }
        while (carry) { if (len == sizeof b) return -1; b[len++] = carry & 255; carry >>= 8; }
    }
    while (s[zeros] == '1') zeros++;
    if (zeros + len > max) return -1;
    memset(out, 0, zeros);
    for (size_t j = 0; j < len; j++) out[zeros + j] = b[len - 1 - j];
    return (int)(zeros + len);
}

static void ss58_checksum(const uint8_t *data, size_t n, uint8_t h[64]) {
    crypto_generichash_state st;
    crypto_generichash_init(&st, NULL, 0, 64);
    crypto_generichash_update(&st, (const uint8_t *)"SS58PRE", 7);
    crypto_generichash_update(&st, data, n);
    crypto_generichash_final(&st, h, 64);
}

static void ss58_encode(const uint8_t pk[32], char out[64]) {
    uint8_t d[35], h[64];
    d[0] = SS58_PREFIX;
    memcpy(d + 1, pk, 32);
    ss58_checksum(d, 33, h);
    d[33] = h[0]; d[34] = h[1];
    b58_encode(d, 35, out);
}

/* Any SS58 prefix (one or two bytes) is accepted; the checksum must match. */
static int ss58_decode(const char *s, uint8_t pk[32]) {
    uint8_t d[40], h[64];
    int n = b58_decode(s, d, sizeof d), plen = n - 34;
    if (plen == 1 ? d[0] >= 64 : plen == 2 ? (d[0] & 0xc0) != 0x40 : 1) return -1;
    ss58_checksum(d, (size_t)n - 2, h);
    if (h[0] != d[n - 2] || h[1] != d[n - 1]) return -1;
    memcpy(pk, d + plen, 32);
    return 0;
}

/* ---------- BIP-39 phrase -> keys ---------- */

static const char *const WORDS[] = {
#include "wordlist.inc"
};
_Static_assert(sizeof WORDS / sizeof *WORDS == 2048, "the BIP-39 wordlist must have 2048 words");

static const char *mnemonic_entropy(const char *phrase, uint8_t ent[32], size_t *entlen) {
    uint8_t bits[33] = {0}, h[32];
    int nw = 0;
    for (const char *p = phrase;;) {
        char w[16];
        size_t n = 0;
        int idx = -1;
        while (isspace((unsigned char)*p)) p++;
        if (!*p) break;
        for (; *p && !isspace((unsigned char)*p); p++)
            if (n < sizeof w - 1) w[n++] = (char)tolower((unsigned char)*p); else return "invalid mnemonic word";
        w[n] = 0;
        for (int i = 0; i < 2048 && idx < 0; i++) if (!strcmp(w, WORDS[i])) idx = i;
        if (idx < 0) return "invalid mnemonic word";
        if (nw == 24) return "invalid mnemonic length";
        for (int b = 0; b < 11; b++)
            if (idx >> (10 - b) & 1) bits[(nw * 11 + b) / 8] |= (uint8_t)(0x80 >> ((nw * 11 + b) % 8));
        nw++;
    }
    if (nw < 12 || nw % 3) return "invalid mnemonic length";
    int cs = nw / 3, eb = nw * 11 - cs;
    *entlen = (size_t)eb / 8;
    memcpy(ent, bits, *entlen);
    crypto_hash_sha256(h, ent, *entlen);
    for (int i = 0; i < cs; i++)
        if ((bits[(eb + i) / 8] >> (7 - (eb + i) % 8) & 1) != (h[i / 8] >> (7 - i % 8) & 1))
            return "invalid mnemonic checksum";
    return NULL;
}

/* PBKDF2-HMAC-SHA512 with a single 64-byte output block. */
static void pbkdf2_sha512(const uint8_t *pw, size_t pwlen, const uint8_t *salt, size_t saltlen,
                          unsigned rounds, uint8_t out[64]) {
    crypto_auth_hmacsha512_state st;
    uint8_t u[64];
    crypto_auth_hmacsha512_init(&st, pw, pwlen);
    crypto_auth_hmacsha512_update(&st, salt, saltlen);
    crypto_auth_hmacsha512_update(&st, (const uint8_t *)"\0\0\0\1", 4);
    crypto_auth_hmacsha512_final(&st, u);
    memcpy(out, u, 64);
    for (unsigned r = 1; r < rounds; r++) {
        crypto_auth_hmacsha512_init(&st, pw, pwlen);
        crypto_auth_hmacsha512_update(&st, u, 64);
        crypto_auth_hmacsha512_final(&st, u);
        for (int i = 0; i < 64; i++) out[i] ^= u[i];
    }
    sodium_memzero(u, sizeof u);
}

typedef struct {
    uint8_t mini[32], sr_key[32], sr_nonce[32], sr_pk[32], ed_sk[64], ed_pk[32];
} keys;

static const char *derive(const char *mnemonic, const char *password, keys *k) {
    uint8_t ent[32], seed[64];
    size_t entlen = 0, plen = strlen(password);
    const char *err = mnemonic_entropy(mnemonic, ent, &entlen);
    if (err) return err;
    uint8_t *salt = malloc(8 + plen);
    if (!salt) return "out of memory";
    memcpy(salt, "mnemonic", 8);
    memcpy(salt + 8, password, plen);
    pbkdf2_sha512(ent, entlen, salt, 8 + plen, 2048, seed);
    free(salt);
    memcpy(k->mini, seed, 32);
    sr25519_from_mini(k->mini, k->sr_key, k->sr_nonce, k->sr_pk);
    crypto_sign_seed_keypair(k->ed_pk, k->ed_sk, k->mini);
    sodium_memzero(ent, sizeof ent);
    sodium_memzero(seed, sizeof seed);
    return NULL;
}

/* ---------- exported functions ---------- */

#define STR(s) ((s) ? (s) : "")

AURA_API char *aura_identity_json(const char *mnemonic, const char *password) {
    keys k;
    uint8_t ka_seed[32], ka_pk[32], ka_sk[64], ka_x[32];
    char sr_addr[64], ed_addr[64];
    const char *err;
    if (sodium_init() < 0) return json_error("libsodium could not be initialised");
    if ((err = derive(STR(mnemonic), STR(password), &k))) return json_error(err);

    crypto_generichash_state st;
    crypto_generichash_init(&st, NULL, 0, 32);
    crypto_generichash_update(&st, (const uint8_t *)"aura-key-agreement", 18);
    crypto_generichash_update(&st, k.mini, 32);
    crypto_generichash_final(&st, ka_seed, 32);
    crypto_sign_seed_keypair(ka_pk, ka_sk, ka_seed);
    if (crypto_sign_ed25519_pk_to_curve25519(ka_x, ka_pk) != 0) return json_error("key agreement failed");

    ss58_encode(k.sr_pk, sr_addr);
    ss58_encode(k.ed_pk, ed_addr);
    buf b = {0};
    b_puts(&b, "{\"ok\":true,\"sr25519Address\":"); b_jstr(&b, sr_addr);
    b_puts(&b, ",\"ed25519Address\":"); b_jstr(&b, ed_addr);
    b_puts(&b, ",\"sr25519PublicKey\":"); b_hex(&b, k.sr_pk, 32);
    b_puts(&b, ",\"ed25519PublicKey\":"); b_hex(&b, k.ed_pk, 32);
    b_puts(&b, ",\"keyAgreementEd25519\":"); b_hex(&b, ka_pk, 32);
    b_puts(&b, ",\"keyAgreementX25519\":"); b_hex(&b, ka_x, 32);
    b_puts(&b, ",\"ss58Prefix\":42}");
    sodium_memzero(&k, sizeof k);
    sodium_memzero(ka_seed, sizeof ka_seed);
    sodium_memzero(ka_sk, sizeof ka_sk);
    return b_done(&b);
}

AURA_API char *aura_sign_json(const char *scheme, const char *mnemonic, const char *password,
                              const char *message) {
    keys k;
    uint8_t sig[64];
    const char *err;
    const uint8_t *msg = (const uint8_t *)STR(message);
    size_t n = strlen(STR(message));
    if (sodium_init() < 0) return json_error("libsodium could not be initialised");
    scheme = STR(scheme);
    if (strcmp(scheme, "sr25519") && strcmp(scheme, "ed25519")) return json_error("unsupported scheme");
    if ((err = derive(STR(mnemonic), STR(password), &k))) return json_error(err);
    if (!strcmp(scheme, "sr25519")) sr25519_sign(sig, k.sr_key, k.sr_nonce, k.sr_pk, msg, n);
    else crypto_sign_detached(sig, NULL, msg, n, k.ed_sk);
    sodium_memzero(&k, sizeof k);
    buf b = {0};
    b_puts(&b, "{\"ok\":true,\"signature\":");
    b_hex(&b, sig, 64);
    b_puts(&b, "}");
    return b_done(&b);
}

static char *verify_error(const char *msg) {
    buf b = {0};
    b_puts(&b, "{\"ok\":false,\"valid\":false,\"error\":");
    b_jstr(&b, msg);
    b_puts(&b, "}");
    return b_done(&b);
}

AURA_API char *aura_verify_json(const char *scheme, const char *address_or_public_key,
                                const char *message, const char *signature) {
    uint8_t pk[32], sig[64];
    const char *who = STR(address_or_public_key);
    const uint8_t *msg = (const uint8_t *)STR(message);
    size_t n = strlen(STR(message));
    int valid;
    if (sodium_init() < 0) return verify_error("libsodium could not be initialised");
    scheme = STR(scheme);
    if (strcmp(scheme, "sr25519") && strcmp(scheme, "ed25519")) return verify_error("unsupported scheme");
    if ((who[0] == '0' && who[1] == 'x') ? hex_decode(who, pk, 32) : ss58_decode(who, pk))
        return verify_error("invalid address or public key");
    if (hex_decode(STR(signature), sig, 64)) return verify_error("invalid signature encoding");
    if (!strcmp(scheme, "sr25519")) valid = sr25519_verify(sig, pk, msg, n);
    else valid = crypto_sign_verify_detached(sig, msg, n, pk) == 0;
    buf b = {0};
    b_puts(&b, valid ? "{\"ok\":true,\"valid\":true}" : "{\"ok\":true,\"valid\":false}");
    return b_done(&b);
}

AURA_API void aura_string_free(char *ptr) { free(ptr); }
