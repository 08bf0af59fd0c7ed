/*
 * internal.h - shared declarations for the local replacement of the native library aura_crypto
 * (the real library is not in the tree and not served by any registry). Only the six aura_*
 * functions are exported from build/libaura_crypto.so; everything declared here is internal.
 */
#ifndef AURA_INTERNAL_H
#define AURA_INTERNAL_H

#include <stddef.h>
#include <stdint.h>

#define AURA_API __attribute__((visibility("default")))

/* Growing text buffer used to build the JSON answers (malloc'd, NUL-terminated). */
typedef struct { char *p; size_t n, cap; int oom; } buf;
void b_add(buf *b, const char *s, size_t n);
void b_puts(buf *b, const char *s);
void b_jstr(buf *b, const char *s);                 /* quoted, escaped JSON string */
void b_hex(buf *b, const uint8_t *d, size_t n);     /* quoted "0x..." */
char *b_done(buf *b);
char *json_error(const char *msg);                  /* {"ok":false,"error":msg} */

/* Tiny JSON reader working on the text in place: each function takes a pointer to a value. */
const char *j_ws(const char *p);
const char *j_skip(const char *p);                  /* end of the value, NULL if malformed */
int j_valid(const char *doc);                       /* exactly one well-formed value */
const char *j_get(const char *obj, const char *key);/* member value, NULL if absent */
const char *j_first(const char *arr);               /* first element, NULL if none */
const char *j_next(const char *elem);               /* next element, NULL at the end */
char *j_text(const char *p);                        /* decoded string, or raw number/literal */

/* sr25519 (schnorrkel, signing context "substrate"), in sr25519.c. */
void sr25519_from_mini(const uint8_t mini[32], uint8_t key[32], uint8_t nonce[32], uint8_t pk[32]);
int sr25519_sign(uint8_t sig[64], const uint8_t key[32], const uint8_t nonce[32],
                 const uint8_t pk[32], const uint8_t *msg, size_t n);
int sr25519_verify(const uint8_t sig[64], const uint8_t pk[32], const uint8_t *msg, size_t n);

#endif
