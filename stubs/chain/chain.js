#!/usr/bin/env node
// LOCAL STAND-IN chain for app.jalvenex.aura tests (not the app maker's deployment).
//   node chain.js start  - hardhat node on 127.0.0.1:8545 (chain 31337), deploy the stand-in
//                          contracts at the hardhatAddresses() of vault/WalletStore.kt, place the
//                          fixed-address boards / desk / key seat / tickets, start the sponsor on :8547,
//                          print the settings.sync payload and write it to build/sync.json
//   node chain.js stop   - stop the node and the sponsor started by `start`
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const { spawn } = require('child_process');

const DIR = __dirname;
const BUILD = path.join(DIR, 'build');
const STATE = path.join(BUILD, 'pids.json');
// CHAIN_PORT and SPONSOR_PORT move both servers (several checkouts testing on one machine).
const PORT = Number(process.env.CHAIN_PORT || 8545);
const RPC = `http://127.0.0.1:${PORT}`;
const SPONSOR_PORT = Number(process.env.SPONSOR_PORT || 8547);
const MNEMONIC = 'test test test test test test test test test test test junk';

// hardhatAddresses() in vault/WalletStore.kt, and the deployer nonce (or creator) that yields each
const EXPECTED = {
  ProtocolTreasury: '0x5FbDB2315678afecb367f032d93F642f64180aa3', // deployer nonce 0
  DisCOFactory: '0xe7f1725E7734CE288F8367e1Bb143E90bb3F0512',     // deployer nonce 1
  JalvenexNode: '0xCafac3dD18aC6c6e92c921884f9E4176737C052c',     // factory's first node (deployer nonce 2)
  DIDRegistry: '0xDc64a140Aa3E981100a9becA4E685f962f0cF6C9',      // deployer nonce 4 (3 is a filler tx)
  SchemaRegistry: '0x5FC8d32690cc91D4c39d9d3abcBD16989F875707',   // deployer nonce 5
  AttesterRegistry: '0x0165878A594ca255338adfa4d48449f69242Eb8F', // deployer nonce 6
  NameRegistry: '0x2279B7A0a67DB372996a5FaB50D91eAA73d2eBe6',     // deployer nonce 8
};
const SCHEMAS = ['jalvenex:EcoTestResult:v1', 'jalvenex:Member:v1', 'jalvenex:Elector:v1', 'jalvenex:DayPass:v1'];
const LEGACY_BOARDS = ['0xDE9CA98121cfDffEA29F8B7D63Ce486Ad5b2F363', '0xb5448Eb82dF22C9C9bb024293d3CB7F29112E76A'];
const CONVOCATION_BOARDS = [
  '0x3A54cCAFce9285f8bbA499268E35855e04c4aa0e', '0xeA69510213E0f807032cAdBF2894859131f9d876',
  '0x9C06699578A078Fc732389BCc39295D5054E31f9', '0x865cE1C5a89667DfA6A6F088220CC60058a3B69C',
];
const DESK = '0xB3f65043feAAD68d63f0dA98D5976C7919062909';
const DESK_NAME = 'Escritorio CiGo';
const KEY_SEAT = '0xc4f7BfA02e41daa53443F742f5e10a8BFf3DBDA9';
// the ticket contract, placed after everything else (BOLETOS in Boletos.kt)
const BOLETOS = '0x75B3f1D60AC85d735E2F562c5b17888BE25D130c';

const log = (...a) => console.error('[chain]', ...a);
const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

function rpc(method, params = []) {
  return new Promise((resolve, reject) => {
    const body = JSON.stringify({ jsonrpc: '2.0', id: 1, method, params });
    const req = http.request(RPC, { method: 'POST', headers: { 'content-type': 'application/json' }, timeout: 5000 }, (res) => {
      let t = ''; res.on('data', (c) => { t += c; });
      res.on('end', () => { try { const j = JSON.parse(t); j.error ? reject(new Error(JSON.stringify(j.error))) : resolve(j.result); } catch (e) { reject(e); } });
    });
    req.on('error', reject); req.on('timeout', () => req.destroy(new Error('timeout')));
    req.end(body);
  });
}

function httpGet(url) {
  return new Promise((resolve, reject) => {
    http.get(url, { timeout: 3000 }, (res) => { let t = ''; res.on('data', (c) => { t += c; }); res.on('end', () => resolve(t)); })
      .on('error', reject);
  });
}

async function waitFor(fn, what, ms) {
  const end = Date.now() + ms;
  for (;;) {
    try { return await fn(); } catch (e) { if (Date.now() > end) throw new Error(`${what} did not come up: ${e.message}`); }
    await sleep(250);
  }
}

function alive(pid) { try { process.kill(pid, 0); return true; } catch { return false; } }

function launch(args, logName, env) {
  fs.mkdirSync(BUILD, { recursive: true });
  const out = fs.openSync(path.join(BUILD, logName), 'w');
  const child = spawn(process.execPath, args, { cwd: DIR, detached: true, stdio: ['ignore', out, out], env: { ...process.env, ...env } });
  child.unref();
  return child.pid;
}

async function deploy(contracts) {
  const { JsonRpcProvider, HDNodeWallet, ContractFactory, Contract, getCreateAddress, zeroPadValue, toBeHex, hexlify, toUtf8Bytes, id } = require('ethers');
  const provider = new JsonRpcProvider(RPC, 31337, { staticNetwork: true, cacheTimeout: -1 });
  const deployer = HDNodeWallet.fromPhrase(MNEMONIC, undefined, "m/44'/60'/0'/0/0").connect(provider);
  let nonce = await provider.getTransactionCount(deployer.address);
  if (nonce !== 0) throw new Error(`deployer nonce is ${nonce}, expected a fresh chain`);
  const make = async (name, ...args) => {
    const f = new ContractFactory(contracts[name].abi, contracts[name].bytecode, deployer);
    const c = await f.deploy(...args, { nonce: nonce++ });
    await c.waitForDeployment();
    return c;
  };
  const treasury = await make('ProtocolTreasury', getCreateAddress({ from: deployer.address, nonce: 1 }));
  const factory = await make('DisCOFactory', await treasury.getAddress());
  await (await factory.createNode('Jalvenex', { nonce: nonce++ })).wait();
  await (await deployer.sendTransaction({ to: deployer.address, value: 0, nonce: nonce++ })).wait(); // nonce 3 filler
  const did = await make('DIDRegistry');
  const schemas = await make('SchemaRegistry');
  const attesters = await make('AttesterRegistry', await schemas.getAddress());
  const status = await make('CredentialStatusRegistry', await schemas.getAddress(), await attesters.getAddress(), await treasury.getAddress());
  const names = await make('NameRegistry', await treasury.getAddress());
  for (const key of SCHEMAS) await (await schemas.publish(key, { nonce: nonce++ })).wait();

  const addresses = {
    ProtocolTreasury: await treasury.getAddress(),
    DisCOFactory: await factory.getAddress(),
    JalvenexNode: getCreateAddress({ from: await factory.getAddress(), nonce: 1 }),
    DIDRegistry: await did.getAddress(),
    SchemaRegistry: await schemas.getAddress(),
    AttesterRegistry: await attesters.getAddress(),
    CredentialStatusRegistry: await status.getAddress(),
    NameRegistry: await names.getAddress(),
  };
  for (const [k, v] of Object.entries(EXPECTED)) {
    if (addresses[k] !== v) throw new Error(`${k} landed at ${addresses[k]}, expected ${v}`);
  }
  const node = new Contract(addresses.JalvenexNode, contracts.DisCONode.abi, provider);
  if ((await node.name()) !== 'Jalvenex') throw new Error('JalvenexNode is not the Jalvenex DisCO');

  // fixed-address contracts: runtime code via hardhat_setCode, config words via hardhat_setStorageAt
  const statusSlot = id('jalvenex.standin.board.statusRegistry');
  const statusWord = zeroPadValue(addresses.CredentialStatusRegistry, 32);
  for (const [list, name] of [[LEGACY_BOARDS, 'LegacyBoard'], [CONVOCATION_BOARDS, 'ConvocationBoard']]) {
    for (const a of list) {
      await rpc('hardhat_setCode', [a, contracts[name].runtime]);
      await rpc('hardhat_setStorageAt', [a, statusSlot, statusWord]);
    }
  }
  const nameBytes = toUtf8Bytes(DESK_NAME); // short string: data left-aligned, length*2 in the last byte
  const slot0 = hexlify(new Uint8Array([...nameBytes, ...new Uint8Array(31 - nameBytes.length), nameBytes.length * 2]));
  await rpc('hardhat_setCode', [DESK, contracts.Desk.runtime]);
  await rpc('hardhat_setStorageAt', [DESK, toBeHex(0, 32), slot0]);
  await rpc('hardhat_setCode', [KEY_SEAT, contracts.KeySeat.runtime]);
  await rpc('hardhat_setCode', [BOLETOS, contracts.Boletos.runtime]);
  return addresses;
}

async function start() {
  try { await rpc('eth_chainId'); throw new Error(`something already answers on ${RPC} (run node chain.js stop first)`); }
  catch (e) { if (/already answers/.test(e.message)) throw e; }
  const t0 = Date.now();
  const contracts = require('./compile.js').compile();
  log(`compiled in ${Date.now() - t0} ms`);
  const nodePid = launch([require.resolve('hardhat/internal/cli/bootstrap.js'), '--config', 'hardhat.config.cjs', 'node', '--hostname', '127.0.0.1', '--port', String(PORT)],
    'node.log', { HARDHAT_DISABLE_TELEMETRY_PROMPT: 'true', HARDHAT_TELEMETRY: 'false' });
  fs.writeFileSync(STATE, JSON.stringify({ nodePid }));
  try {
    await waitFor(() => rpc('eth_chainId'), 'hardhat node', 90000);
    const addresses = await deploy(contracts);
    const sponsorPid = launch([path.join(DIR, 'sponsor.js')], 'sponsor.log', { STANDIN_RPC: RPC, STANDIN_SPONSOR_PORT: String(SPONSOR_PORT) });
    fs.writeFileSync(STATE, JSON.stringify({ nodePid, sponsorPid }));
    const sponsor = JSON.parse(await waitFor(() => httpGet(`http://127.0.0.1:${SPONSOR_PORT}/api/convocatoria/patrocinador`), 'sponsor', 20000)).address;
    const sync = { network: 'hardhat', rpcUrl: RPC, addresses };
    fs.writeFileSync(path.join(BUILD, 'sync.json'), JSON.stringify(sync, null, 2) + '\n');
    fs.writeFileSync(path.join(BUILD, 'chain.json'), JSON.stringify({
      sync, chainId: 31337, mnemonic: MNEMONIC,
      legacyBoards: LEGACY_BOARDS, convocationBoards: CONVOCATION_BOARDS, desk: DESK, keySeat: KEY_SEAT, boletos: BOLETOS,
      sponsor: { address: sponsor, baseUrl: `http://127.0.0.1:${SPONSOR_PORT}`,
        get: '/api/convocatoria/patrocinador', post: '/api/convocatoria/patrocinar' },
    }, null, 2) + '\n');
    log(`up in ${Date.now() - t0} ms; sponsor ${sponsor} on :${SPONSOR_PORT}`);
    process.stdout.write(JSON.stringify(sync) + '\n');
  } catch (e) {
    await stop();
    throw e;
  }
}

async function stop() {
  if (!fs.existsSync(STATE)) { log('not running (no build/pids.json)'); return; }
  const pids = JSON.parse(fs.readFileSync(STATE, 'utf8'));
  for (const pid of [pids.sponsorPid, pids.nodePid].filter(Boolean)) {
    if (alive(pid)) process.kill(pid, 'SIGTERM');
    for (let i = 0; i < 40 && alive(pid); i++) await sleep(100);
    if (alive(pid)) process.kill(pid, 'SIGKILL');
  }
  fs.unlinkSync(STATE);
  log('stopped');
}

const cmd = process.argv[2];
(cmd === 'start' ? start() : cmd === 'stop' ? stop() : Promise.reject(new Error('usage: node chain.js start|stop')))
  .catch((e) => { console.error(e.message || e); process.exit(1); });
