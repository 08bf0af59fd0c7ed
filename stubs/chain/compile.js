// Local stand-in tooling: compiles contracts/*.sol with the npm solc package (no committed artifacts).
// Output is cached in build/artifacts.json, keyed by the sources' hash.
'use strict';
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const DIR = __dirname;
const BUILD = path.join(DIR, 'build');
const CACHE = path.join(BUILD, 'artifacts.json');

function compile() {
  const srcDir = path.join(DIR, 'contracts');
  const sources = {};
  for (const f of fs.readdirSync(srcDir).filter((f) => f.endsWith('.sol')).sort()) {
    sources[f] = { content: fs.readFileSync(path.join(srcDir, f), 'utf8') };
  }
  const solc = require('solc');
  const hash = crypto.createHash('sha256').update(solc.version() + JSON.stringify(sources)).digest('hex');
  if (fs.existsSync(CACHE)) {
    const cached = JSON.parse(fs.readFileSync(CACHE, 'utf8'));
    if (cached.hash === hash) return cached.contracts;
  }
  const input = {
    language: 'Solidity',
    sources,
    settings: {
      viaIR: true,
      optimizer: { enabled: true, runs: 200 },
      evmVersion: 'cancun',
      outputSelection: { '*': { '*': ['abi', 'evm.bytecode.object', 'evm.deployedBytecode.object'] } },
    },
  };
  const out = JSON.parse(solc.compile(JSON.stringify(input)));
  const errors = (out.errors || []).filter((e) => e.severity === 'error');
  if (errors.length) throw new Error(errors.map((e) => e.formattedMessage).join('\n'));
  const contracts = {};
  for (const file of Object.keys(out.contracts)) {
    for (const [name, c] of Object.entries(out.contracts[file])) {
      contracts[name] = { abi: c.abi, bytecode: '0x' + c.evm.bytecode.object, runtime: '0x' + c.evm.deployedBytecode.object };
    }
  }
  fs.mkdirSync(BUILD, { recursive: true });
  fs.writeFileSync(CACHE, JSON.stringify({ hash, contracts }));
  return contracts;
}

module.exports = { compile };
if (require.main === module) {
  const c = compile();
  for (const [n, v] of Object.entries(c)) console.log(n, (v.runtime.length - 2) / 2, 'bytes');
}
