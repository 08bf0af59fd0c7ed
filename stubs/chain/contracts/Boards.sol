// SPDX-License-Identifier: MIT
// LOCAL STAND-IN, not the app maker's contracts: voting boards (legacy and convocation) and the
// desk, written only from what protocol/ActionRunner.4-7.kt call and decode. They are placed at
// fixed addresses with hardhat_setCode, so they keep no constructor state; the only config word
// (the credential status registry) is written with hardhat_setStorageAt at STATUS_SLOT.
pragma solidity ^0.8.28;

interface IStatus {
    function statusV2(bytes32) external view returns (uint8, address, bytes32, address, uint64, uint64, bytes32);
}

interface INodeMembers {
    function isMember(address) external view returns (bool);
}

abstract contract BoardBase {
    error DuplicateBallot();

    bytes32 internal constant STATUS_SLOT = keccak256("jalvenex.standin.board.statusRegistry");
    bytes32 internal constant ELECTOR = keccak256("jalvenex:Elector:v1");

    struct Election {
        bool exists;
        uint8 family;
        uint8 maxChoices;
        address authority;
        uint64 opensAt;
        uint64 closesAt;
        bytes32 keyHash;
    }
    struct Rules {
        bytes32 schemaId;
        uint8 level; // 0 national, 1 entity, 2 municipality, 3 district, 4 node, 5 desk
        bytes32 entity;
        bytes32 municipality;
        bytes32 district;
        address guide;
        bytes32 task;
    }
    struct Call { string title; string detail; }
    struct Ballot { bytes32 ballotId; bytes cipher; bytes32 nullifier; uint64 castAt; bytes32 credHash; }

    mapping(bytes32 => Election) internal polls;
    mapping(bytes32 => Rules) public rules;
    mapping(bytes32 => Call) public convocatoria;
    mapping(bytes32 => address) public sponsors;
    mapping(bytes32 => mapping(bytes32 => bool)) public nullifierUsed;
    mapping(bytes32 => mapping(uint8 => uint256)) public votesFor;
    mapping(bytes32 => string[]) internal options;
    mapping(bytes32 => string[3]) internal seats;
    mapping(bytes32 => bytes) internal keys;
    mapping(bytes32 => Ballot[]) internal ballots;
    mapping(bytes32 => mapping(bytes32 => bool)) internal ballotSeen;
    bytes internal lastCeremonyKey;

    function _topic() internal pure virtual returns (bytes32);

    // ── reads ───────────────────────────────────────────────────────────────
    function _stage(Election storage e) internal view returns (uint8) {
        if (!e.exists) return 0;
        if (e.closesAt != 0 && block.timestamp > e.closesAt) return 3; // Cómputo
        if (block.timestamp < e.opensAt) return 1;                      // Credencial
        return 2;                                                       // Votación
    }

    function optionsOf(bytes32 id) external view returns (string[] memory) { return options[id]; }
    function seatsOf(bytes32 id) external view returns (string[3] memory) { return seats[id]; }
    function electionKey(bytes32 id) external view returns (bytes memory) { return keys[id]; }
    function ceremonyPublicKey() external view returns (bytes memory) { return lastCeremonyKey; }
    function ballotCount(bytes32 id) external view returns (uint256) { return ballots[id].length; }
    function getBallot(bytes32 id, uint256 index) external view returns (Ballot memory) { return ballots[id][index]; }

    /// (decided, tie, winner): decided once an open (non-secret) vote with a closing time has closed.
    function outcome(bytes32 id) external view returns (bool decided, bool tie, uint8 winner) {
        Election storage e = polls[id];
        if (!e.exists || e.keyHash != 0 || e.closesAt == 0 || block.timestamp <= e.closesAt) return (false, false, 0);
        uint256 best = 0;
        for (uint8 i = 0; i < options[id].length; i++) {
            uint256 v = votesFor[id][i];
            if (v > best) { best = v; winner = i; tie = false; }
            else if (v == best && best > 0) tie = true;
        }
        decided = true;
    }

    /// Digest the voter personal_signs for a sponsored cast; binds chain, board and every cast argument.
    function sponsorshipHash(bytes32 id, bytes32 ballotId, bytes calldata cipher, uint8[] calldata choices,
        bytes32 nullifier, bytes32 credHash) public view returns (bytes32) {
        return keccak256(abi.encode(block.chainid, address(this), id, ballotId, keccak256(cipher),
            keccak256(abi.encodePacked(choices)), nullifier, credHash));
    }

    // ── opening ─────────────────────────────────────────────────────────────
    function _open(bytes32 id, uint8 family, uint64 opensAt, uint64 closesAt, bytes calldata key, uint8 maxChoices,
        string[] calldata opts, string[3] calldata seatNames) internal returns (Rules storage r) {
        require(id != bytes32(0), "empty id");
        require(!polls[id].exists, "election exists");
        require(closesAt == 0 || closesAt > opensAt, "bad period");
        require(closesAt == 0 || closesAt > block.timestamp, "already closed");
        require(opts.length >= 2 && opts.length <= 32, "2..32 options");
        require(maxChoices >= 1 && maxChoices <= opts.length, "bad maxChoices");
        for (uint256 i = 0; i < opts.length; i++) require(bytes(opts[i]).length > 0, "empty option");
        bytes32 keyHash;
        if (key.length > 0) {
            require(key.length == 33 && (key[0] == 0x02 || key[0] == 0x03), "bad compressed key");
            for (uint256 i = 0; i < 3; i++) require(bytes(seatNames[i]).length > 0, "three seats required");
            keyHash = keccak256(key);
            keys[id] = key;
            lastCeremonyKey = key;
        }
        polls[id] = Election(true, family, maxChoices, msg.sender, opensAt, closesAt, keyHash);
        for (uint256 i = 0; i < opts.length; i++) options[id].push(opts[i]);
        seats[id] = seatNames;
        r = rules[id];
        bytes32 topic = _topic();
        assembly {
            let p := mload(0x40)
            mstore(p, family)
            log2(p, 0x20, topic, id)
        }
    }

    function openElection(bytes32 id, uint8 family, uint64 opensAt, uint64 closesAt, bytes calldata key,
        uint8 maxChoices, string[] calldata opts, string[3] calldata seatNames) external {
        Rules storage r = _open(id, family, opensAt, closesAt, key, maxChoices, opts, seatNames);
        r.schemaId = ELECTOR;
    }

    function openLocal(bytes32 id, uint8 family, uint64 opensAt, uint64 closesAt, bytes calldata key,
        uint8 maxChoices, string[] calldata opts, string[3] calldata seatNames,
        bytes32 entity, bytes32 municipality, bytes32 district) external {
        require(entity != bytes32(0), "entity required");
        require(district == bytes32(0) || municipality != bytes32(0), "district needs municipality");
        Rules storage r = _open(id, family, opensAt, closesAt, key, maxChoices, opts, seatNames);
        r.schemaId = ELECTOR;
        r.level = district != 0 ? 3 : municipality != 0 ? 2 : 1;
        r.entity = entity;
        r.municipality = municipality;
        r.district = district;
    }

    function openForNode(bytes32 id, uint8 family, uint64 opensAt, uint64 closesAt, bytes calldata key,
        uint8 maxChoices, string[] calldata opts, string[3] calldata seatNames, address node, bytes32 schemaId) external {
        require(node.code.length > 0, "node is not a contract");
        require(INodeMembers(node).isMember(msg.sender), "not a member of the node");
        Rules storage r = _open(id, family, opensAt, closesAt, key, maxChoices, opts, seatNames);
        r.schemaId = schemaId;
        r.level = 4;
        r.guide = node;
    }

    function openForDesk(bytes32 id, uint8 family, uint64 opensAt, uint64 closesAt, bytes calldata key,
        uint8 maxChoices, string[] calldata opts, string[3] calldata seatNames, address desk, bytes32 schemaId) external {
        require(desk != address(0), "desk required");
        Rules storage r = _open(id, family, opensAt, closesAt, key, maxChoices, opts, seatNames);
        r.schemaId = schemaId;
        r.level = 5;
        r.guide = desk;
    }

    function convoke(bytes32 id, string calldata title, string calldata detail) external {
        require(polls[id].exists, "no election");
        require(msg.sender == polls[id].authority, "not authority");
        require(bytes(title).length > 0, "empty title");
        convocatoria[id] = Call(title, detail);
    }

    function sponsorElection(bytes32 id, address sponsor) external {
        require(polls[id].exists, "no election");
        require(msg.sender == polls[id].authority, "not authority");
        require(sponsor != address(0), "empty sponsor");
        sponsors[id] = sponsor;
    }

    // ── casting ─────────────────────────────────────────────────────────────
    function cast(bytes32 id, bytes32 ballotId, bytes calldata cipher, uint8[] calldata choices,
        bytes32 nullifier, bytes32 credHash) external {
        Election storage e = _admit(id, ballotId, nullifier, credHash);
        if (e.keyHash != 0) {
            require(choices.length == 0 && cipher.length > 0, "sealed ballot expected");
        } else {
            require(choices.length >= 1 && choices.length <= e.maxChoices, "bad choices");
            for (uint256 i = 0; i < choices.length; i++) {
                require(choices[i] < options[id].length, "no such option");
                for (uint256 j = 0; j < i; j++) require(choices[j] != choices[i], "repeated option");
                votesFor[id][choices[i]] += 1;
            }
        }
        ballots[id].push(Ballot(ballotId, cipher, nullifier, uint64(block.timestamp), credHash));
    }

    /// Legacy form: the ballot is a JSON payload (or sealed envelope) tallied by readers.
    function cast(bytes32 id, bytes32 ballotId, bytes calldata cipher, bytes32 nullifier, bytes32 credHash) external {
        _admit(id, ballotId, nullifier, credHash);
        require(cipher.length > 0, "empty ballot");
        ballots[id].push(Ballot(ballotId, cipher, nullifier, uint64(block.timestamp), credHash));
    }

    /// Period, duplicates, credential and nullifier checks. The voter is the sender, or, when the
    /// election's sponsor relays, the subject of the credential (if any); the nullifier must be
    /// keccak256(abi.encode(voter, id)) whenever the voter is known.
    function _admit(bytes32 id, bytes32 ballotId, bytes32 nullifier, bytes32 credHash)
        internal returns (Election storage e) {
        e = polls[id];
        require(e.exists, "no election");
        require(_stage(e) == 2, "voting closed");
        require(ballotId != 0 && nullifier != 0, "empty ballot id or nullifier");
        if (nullifierUsed[id][nullifier] || ballotSeen[id][ballotId]) revert DuplicateBallot();
        address voter = msg.sender == sponsors[id] ? address(0) : msg.sender;
        bytes32 schemaId = rules[id].schemaId;
        if (schemaId != 0) {
            address reg;
            bytes32 slot = STATUS_SLOT;
            assembly { reg := sload(slot) }
            require(reg != address(0), "no status registry");
            (uint8 st,, bytes32 credSchema, address subject,, uint64 validUntil,) = IStatus(reg).statusV2(credHash);
            require(st == 1, "credential not active");
            require(credSchema == schemaId, "wrong credential schema");
            require(validUntil == 0 || validUntil >= block.timestamp, "credential expired");
            if (voter == address(0)) voter = subject;
            else require(subject == voter, "credential of another identity");
        }
        if (voter != address(0)) require(nullifier == keccak256(abi.encode(voter, id)), "bad nullifier");
        nullifierUsed[id][nullifier] = true;
        ballotSeen[id][ballotId] = true;
    }
}

/// Legacy board: elections(id) words 0 maxChoices, 1 family, 2 stage, 3 authority, 4 opensAt,
/// 5 closesAt, 6 tally-key hash, 7 exists.
contract LegacyBoard is BoardBase {
    function _topic() internal pure override returns (bytes32) {
        return 0xedb7146e5dd8893bd545670eae79a89ae3dec5e9945cf5862f74006bb960033f;
    }

    function elections(bytes32 id) external view
        returns (uint8, uint8, uint8, address, uint64, uint64, bytes32, bool) {
        Election storage e = polls[id];
        return (e.maxChoices, e.family, _stage(e), e.authority, e.opensAt, e.closesAt, e.keyHash, e.exists);
    }
}

/// Convocation board: elections(id) words 0 maxChoices, 1 family, 2 stage, 3 authority,
/// 4 opensAt, 5 closesAt, 6 tally-key hash, 7 ballots, 8 options, 9 exists.
contract ConvocationBoard is BoardBase {
    function _topic() internal pure override returns (bytes32) {
        return 0xcb13d7df51e69b8571705328307c6e5546a0181f86f9acfadfbe2fbe4fe55367;
    }

    function elections(bytes32 id) external view
        returns (uint8, uint8, uint8, address, uint64, uint64, bytes32, uint256, uint256, bool) {
        Election storage e = polls[id];
        return (e.maxChoices, e.family, _stage(e), e.authority, e.opensAt, e.closesAt, e.keyHash,
            ballots[id].length, options[id].length, e.exists);
    }
}

/// The CiGo desk named by openForDesk; its name (slot 0) is written with hardhat_setStorageAt.
contract Desk {
    string public name;
}
