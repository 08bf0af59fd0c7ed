// LOCAL STAND-IN for the vote sponsor HTTP service (ActionRunner.7.kt sponsorAccount,
// ActionRunner.6.kt relayCast). Not the app maker's server.
//   GET  /api/convocatoria/patrocinador  -> {"address": sponsor}
//   POST /api/convocatoria/patrocinar    -> verifies the voter's personal_sign over the board's
//        sponsorshipHash(...) and relays cast(...) from the sponsor's funded account -> {"tx"};
//        failures -> non-2xx {"error": text}
'use strict';
const http = require('http');
const { JsonRpcProvider, HDNodeWallet, Contract, AbiCoder, keccak256, getBytes, verifyMessage, isHexString, getAddress } = require('ethers');

const RPC = process.env.STANDIN_RPC || 'http://127.0.0.1:8545';
const PORT = Number(process.env.STANDIN_SPONSOR_PORT || 8547);
const MNEMONIC = 'test test test test test test test test test test test junk';
const INDEX = Number(process.env.STANDIN_SPONSOR_INDEX || 19);
// the convocation boards of ActionRunner.4.kt (relaying is offered only for convocation boards)
const BOARDS = (process.env.STANDIN_BOARDS || [
  '0x3A54cCAFce9285f8bbA499268E35855e04c4aa0e', '0xeA69510213E0f807032cAdBF2894859131f9d876',
  '0x9C06699578A078Fc732389BCc39295D5054E31f9', '0x865cE1C5a89667DfA6A6F088220CC60058a3B69C',
].join(',')).split(',').map((a) => a.toLowerCase());

const ABI = [
  'function sponsors(bytes32) view returns (address)',
  'function sponsorshipHash(bytes32,bytes32,bytes,uint8[],bytes32,bytes32) view returns (bytes32)',
  'function cast(bytes32,bytes32,bytes,uint8[],bytes32,bytes32)',
  'error DuplicateBallot()',
  'error Error(string)',
];

const provider = new JsonRpcProvider(RPC, 31337, { staticNetwork: true, cacheTimeout: -1 });
const wallet = HDNodeWallet.fromPhrase(MNEMONIC, undefined, `m/44'/60'/0'/0/${INDEX}`).connect(provider);

class HttpError extends Error { constructor(code, msg) { super(msg); this.code = code; } }
const b32 = (v, name) => {
  if (typeof v !== 'string' || !isHexString(v, 32)) throw new HttpError(400, `${name}: se espera bytes32`);
  return v;
};

function chainError(e) {
  const data = e?.data || e?.info?.error?.data?.data || e?.info?.error?.data || e?.error?.data;
  if (typeof data === 'string' && data.startsWith('0xd8b70849')) return 'DuplicateBallot() 0xd8b70849';
  if (e?.revert?.args?.length) return `revert: ${e.revert.args[0]}`;
  return e?.shortMessage || e?.message || String(e);
}

let queue = Promise.resolve(); // one relay at a time keeps the sponsor's nonces in order

async function relay(body) {
  const contract = typeof body.contract === 'string' ? body.contract.toLowerCase() : '';
  if (!BOARDS.includes(contract)) throw new HttpError(400, 'Ese tablero no lo patrocina esta organización.');
  const id = b32(body.id, 'id');
  const ballotId = b32(body.ballotId, 'ballotId');
  const nullifier = b32(body.nullifier, 'nullifier');
  const credHash = b32(body.credHash, 'credHash');
  const cipher = body.ciphertext && body.ciphertext !== '0x' ? body.ciphertext : '0x';
  if (!isHexString(cipher)) throw new HttpError(400, 'ciphertext: se espera hex');
  let voter;
  try { voter = getAddress(body.voter); } catch { throw new HttpError(400, 'voter: se espera una dirección'); }
  const choice = Number(body.choice);
  if (!Number.isInteger(choice) || choice < 0 || choice > 255) throw new HttpError(400, 'choice: 0..255');
  const choices = body.secret === true ? [] : [choice];
  const board = new Contract(getAddress(contract), ABI, wallet);
  const sponsor = await board.sponsors(id);
  if (sponsor.toLowerCase() !== wallet.address.toLowerCase()) throw new HttpError(403, 'Esta votación no la paga esta organización.');
  const expectedNullifier = keccak256(AbiCoder.defaultAbiCoder().encode(['address', 'bytes32'], [voter, id]));
  if (expectedNullifier !== nullifier.toLowerCase()) throw new HttpError(400, 'El nulificador no es de este votante.');
  const digest = await board.sponsorshipHash(id, ballotId, cipher, choices, nullifier, credHash);
  let signer;
  try { signer = verifyMessage(getBytes(digest), body.signature); } catch { throw new HttpError(400, 'La firma no cuadra.'); }
  if (signer.toLowerCase() !== voter.toLowerCase()) throw new HttpError(403, 'La firma no es del votante.');
  let tx;
  try {
    tx = await board.cast(id, ballotId, cipher, choices, nullifier, credHash);
  } catch (e) { throw new HttpError(409, chainError(e)); }
  const receipt = await tx.wait();
  if (!receipt || receipt.status !== 1) throw new HttpError(502, 'La cadena rechazó la transacción');
  return tx.hash;
}

function send(res, code, obj) {
  res.writeHead(code, { 'content-type': 'application/json' });
  res.end(JSON.stringify(obj));
}

const server = http.createServer((req, res) => {
  const url = (req.url || '').split('?')[0];
  if (req.method === 'GET' && url === '/api/convocatoria/patrocinador') return send(res, 200, { address: wallet.address });
  if (req.method === 'POST' && url === '/api/convocatoria/patrocinar') {
    let raw = '';
    req.setEncoding('utf8');
    req.on('data', (c) => { raw += c; if (raw.length > 1e6) req.destroy(); });
    req.on('end', () => {
      let body;
      try { body = JSON.parse(raw); } catch { return send(res, 400, { error: 'Cuerpo JSON inválido.' }); }
      const job = queue.then(() => relay(body));
      queue = job.catch(() => {});
      job.then((tx) => send(res, 200, { tx }), (e) => send(res, e instanceof HttpError ? e.code : 500, { error: e.message || String(e) }));
    });
    return;
  }
  send(res, 404, { error: 'No existe.' });
});
server.listen(PORT, '127.0.0.1', () => console.log(`sponsor ${wallet.address} on http://127.0.0.1:${PORT}`));
