// Local stand-in chain config: only the in-process node (`hardhat node`) is used; contracts are
// compiled with the npm solc package by compile.js, not by hardhat.
module.exports = {
  solidity: '0.8.28',
  networks: {
    hardhat: {
      chainId: 31337,
      hardfork: 'cancun',
      allowUnlimitedContractSize: true,
      accounts: {
        mnemonic: 'test test test test test test test test test test test junk',
        count: 20,
        accountsBalance: '1000000000000000000000000', // 10^6 ETH each (Eth.kt gas-price floor is 1e12 wei)
      },
    },
  },
};
