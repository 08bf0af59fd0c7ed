/*
 * honk_stub.c - STAND-IN, NOT A PROVER. Part of the local replacement for the native library
 * aura_crypto (the real library is not in the tree and not served by any registry). No UltraHonk
 * prover is rebuilt here: aura_honk_prove makes no proof and answers only with the public inputs
 * it was given:
 *   {"ok":false,"stub":true,"error":"...","proof":null,"publicInputs":["0x<64 hex digits>",...]}
 * The public inputs are the witness values (decimal or 0x-hex) of the circuit's public parameters,
 * in the order of abi.parameters in the circuit JSON (Noir's compiled-circuit layout; array
 * values are flattened). A circuit JSON without that abi falls back to the compliance_gate public
 * inputs that zk/Honk.kt lists first: live_commitment, res_commitment, min_score_bps,
 * allowlist_root_pub, now.
 */
#include <stdlib.h>
#include <string.h>
#include <gmp.h>

#include "internal.h"

static const char *const DEFAULT_PUBLIC[] = {
    "live_commitment", "res_commitment", "min_score_bps", "allowlist_root_pub", "now"};

/* Appends the value (or each element of an array value) as a 0x-prefixed 32-byte word. */
static int put_value(buf *b, const char *v, int *count) {
    if (v && *j_ws(v) == '[') {
        for (const char *e = j_first(v); e; e = j_next(e))
            if (put_value(b, e, count)) return -1;
        return 0;
    }
    char *s = j_text(v), hex[80];
    mpz_t x;
    int hx = s && s[0] == '0' && s[1] == 'x', ok;
    mpz_init(x);
    ok = s && *s && s[0] != '-' && mpz_set_str(x, s + (hx ? 2 : 0), hx ? 16 : 10) == 0 &&
         mpz_sizeinbase(x, 16) < sizeof hex;
    free(s);
    if (ok) {
        mpz_get_str(hex, 16, x);
        b_puts(b, *count ? ",\"0x" : "\"0x");
        for (size_t i = strlen(hex); i < 64; i++) b_puts(b, "0");
        b_puts(b, hex);
        b_puts(b, "\"");
        (*count)++;
    }
    mpz_clear(x);
    return ok ? 0 : -1;
}

static int put_named(buf *b, const char *witness, const char *name, int *count) {
    const char *v = name ? j_get(witness, name) : NULL;
    return v ? put_value(b, v, count) : -1;
}

AURA_API char *aura_honk_prove(const char *circuit_json, const char *witness_json) {
    int count = 0, bad = 0;
    const char *params = NULL;
    if (!witness_json || !j_valid(witness_json) || *j_ws(witness_json) != '{')
        return json_error("witness must be a JSON object");
    if (circuit_json && j_valid(circuit_json))
        params = j_get(j_get(circuit_json, "abi"), "parameters");
    buf b = {0};
    b_puts(&b, "{\"ok\":false,\"stub\":true,\"error\":\"no UltraHonk prover in this local stand-in "
               "of aura_crypto; no proof was made\",\"proof\":null,\"publicInputs\":[");
    if (params && j_first(params)) {
        for (const char *prm = j_first(params); prm && !bad; prm = j_next(prm)) {
            char *vis = j_text(j_get(prm, "visibility"));
            if (vis && !strcmp(vis, "public")) {
                char *name = j_text(j_get(prm, "name"));
                bad = put_named(&b, witness_json, name, &count);
                free(name);
            }
            free(vis);
        }
    } else {
        for (size_t i = 0; i < sizeof DEFAULT_PUBLIC / sizeof *DEFAULT_PUBLIC && !bad; i++)
            bad = put_named(&b, witness_json, DEFAULT_PUBLIC[i], &count);
    }
    if (bad) {
        free(b.p);
        return json_error("the witness has no integer value for a public input");
    }
    b_puts(&b, "]}");
    return b_done(&b);
}
