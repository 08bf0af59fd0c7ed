// SPDX-License-Identifier: MIT
// LOCAL STAND-IN, not the app maker's contracts: small registries written only from what the
// Kotlin callers (protocol/ActionRunner*.kt) call and decode, for the local hardhat test chain.
pragma solidity ^0.8.28;

/// Schemas are published by key; id = keccak256(key) (identity.schemaIdFromKey).
contract SchemaRegistry {
    address private immutable admin = msg.sender;
    mapping(bytes32 => bool) private published;

    function publish(string calldata key) external returns (bytes32 id) {
        require(msg.sender == admin, "not admin");
        id = keccak256(bytes(key));
        require(!published[id], "schema exists");
        published[id] = true;
    }

    function schemaExists(bytes32 id) external view returns (bool) { return published[id]; }
}

/// Attesters stake native value per schema; authorized while the stake covers the minimum.
contract AttesterRegistry {
    uint256 private constant MIN_STAKE = 0.1 ether;
    SchemaRegistry private immutable schemas;
    mapping(address => mapping(bytes32 => uint256)) private stakes;

    constructor(SchemaRegistry s) { schemas = s; }

    function minStake(address token) public pure returns (uint256) {
        require(token == address(0), "unsupported token");
        return MIN_STAKE;
    }

    function stakeAndJoin(bytes32 schemaId, address token, uint256 stake) external payable {
        require(schemas.schemaExists(schemaId), "unknown schema");
        require(stake >= minStake(token), "stake below minimum");
        require(msg.value == stake, "value != stake");
        stakes[msg.sender][schemaId] += stake;
    }

    function isAuthorized(address attester, bytes32 schemaId) external view returns (bool) {
        return stakes[attester][schemaId] >= MIN_STAKE;
    }
}

/// Credential anchors: 0 None, 1 Active, 2 Revoked. Plain anchors are open to any payer;
/// anchorV2 (validity window + claims commitment) needs an authorized attester of the schema.
contract CredentialStatusRegistry {
    struct Cred {
        uint8 status;
        address issuer;
        bytes32 schemaId;
        address subject;
        uint64 anchoredAt;
        uint64 validUntil;
        bytes32 claimsCommitment;
    }
    uint256 private constant FEE = 0.001 ether;
    SchemaRegistry private immutable schemas;
    AttesterRegistry private immutable attesters;
    address payable private immutable treasury;
    mapping(bytes32 => Cred) private creds;

    constructor(SchemaRegistry s, AttesterRegistry a, address payable t) { schemas = s; attesters = a; treasury = t; }

    function anchorFee(address token) public pure returns (uint256) {
        require(token == address(0), "unsupported token");
        return FEE;
    }

    function anchor(bytes32 credHash, bytes32 schemaId, address subject, address token, uint256 fee) external payable {
        _anchor(credHash, schemaId, subject, 0, bytes32(0), token, fee, false);
    }

    function anchorV2(bytes32 credHash, bytes32 schemaId, address subject, uint64 validUntil,
        bytes32 claimsCommitment, address token, uint256 fee) external payable {
        require(validUntil > block.timestamp, "validUntil in the past");
        require(claimsCommitment != bytes32(0), "missing claims commitment");
        _anchor(credHash, schemaId, subject, validUntil, claimsCommitment, token, fee, true);
    }

    function _anchor(bytes32 credHash, bytes32 schemaId, address subject, uint64 validUntil,
        bytes32 commitment, address token, uint256 fee, bool attested) private {
        require(credHash != bytes32(0), "empty credential hash");
        require(creds[credHash].status == 0, "already anchored");
        require(subject != address(0), "empty subject");
        require(schemas.schemaExists(schemaId), "unknown schema");
        if (attested) require(attesters.isAuthorized(msg.sender, schemaId), "not authorized");
        require(fee == anchorFee(token) && msg.value == fee, "wrong fee");
        creds[credHash] = Cred(1, msg.sender, schemaId, subject, uint64(block.timestamp), validUntil, commitment);
        (bool ok,) = treasury.call{value: msg.value}("");
        require(ok, "fee transfer failed");
    }

    function revoke(bytes32 credHash, string calldata reason) external {
        Cred storage c = creds[credHash];
        require(c.status == 1, "not active");
        require(msg.sender == c.issuer, "not issuer");
        require(bytes(reason).length <= 256, "reason too long");
        c.status = 2;
    }

    function status(bytes32 credHash) external view returns (uint8) { return creds[credHash].status; }

    /// words: 0 status, 1 issuer, 2 schemaId, 3 subject, 4 anchoredAt, 5 validUntil (0 = never), 6 commitment
    function statusV2(bytes32 credHash) external view returns (uint8, address, bytes32, address, uint64, uint64, bytes32) {
        Cred storage c = creds[credHash];
        return (c.status, c.issuer, c.schemaId, c.subject, c.anchoredAt, c.validUntil, c.claimsCommitment);
    }
}

/// ERC-1056-like DID registry with enumerable attribute names.
contract DIDRegistry {
    struct Attr { bytes value; uint64 validTo; bool active; bool listed; }
    bytes32 private constant SVC = bytes32("svc");
    mapping(address => address) private owners;
    mapping(address => bool) private deactivated;
    mapping(address => bytes32[]) private names;
    mapping(address => mapping(bytes32 => Attr)) private attrs;
    mapping(address => mapping(bytes32 => mapping(address => uint64))) private delegates;

    function identityOwner(address identity) public view returns (address) {
        if (deactivated[identity]) return address(0);
        address o = owners[identity];
        return o == address(0) ? identity : o;
    }

    modifier onlyOwner(address identity) {
        require(!deactivated[identity], "deactivated");
        require(msg.sender == identityOwner(identity), "not owner");
        _;
    }

    function _until(uint256 validity) private view returns (uint64) {
        uint256 t = block.timestamp + (validity > type(uint64).max ? type(uint64).max : validity);
        return t > type(uint64).max ? type(uint64).max : uint64(t);
    }

    function attributeCount(address identity) external view returns (uint256) { return names[identity].length; }

    function attributeNameAt(address identity, uint256 index) external view returns (bytes32) {
        return names[identity][index];
    }

    function getAttribute(address identity, bytes32 name) external view returns (bytes memory, uint64, bool) {
        Attr storage a = attrs[identity][name];
        return (a.value, a.validTo, a.active && !deactivated[identity]);
    }

    /// Owner writes anything; a live "svc" delegate may write did/svc/* attributes.
    function setAttribute(address identity, bytes32 name, bytes calldata value, uint256 validity) external {
        require(!deactivated[identity], "deactivated");
        require(name != bytes32(0), "empty name");
        bool svcName = bytes8(name) == bytes8("did/svc/");
        require(msg.sender == identityOwner(identity)
            || (svcName && delegates[identity][SVC][msg.sender] > block.timestamp), "not owner");
        require(value.length <= 4096, "value too long");
        Attr storage a = attrs[identity][name];
        if (!a.listed) { a.listed = true; names[identity].push(name); }
        a.value = value;
        a.validTo = validity == 0 ? uint64(block.timestamp) : _until(validity);
        a.active = validity > 0 && value.length > 0;
    }

    function deactivate(address identity) external onlyOwner(identity) { deactivated[identity] = true; }

    function addDelegate(address identity, bytes32 delegateType, address delegate, uint256 validity) external onlyOwner(identity) {
        require(delegate != address(0) && validity > 0, "bad delegate");
        delegates[identity][delegateType][delegate] = _until(validity);
    }

    function revokeDelegate(address identity, bytes32 delegateType, address delegate) external onlyOwner(identity) {
        require(delegates[identity][delegateType][delegate] > block.timestamp, "not a delegate");
        delegates[identity][delegateType][delegate] = uint64(block.timestamp);
    }
}

/// Human names: label -> owner, paid in native value to the protocol treasury.
contract NameRegistry {
    uint256 private constant FEE = 0.01 ether;
    address payable private immutable treasury;
    mapping(bytes32 => address) private owners;

    constructor(address payable t) { treasury = t; }

    function registrationFee(address token) public pure returns (uint256) {
        require(token == address(0), "unsupported token");
        return FEE;
    }

    // trim spaces, drop leading at-signs, lowercase; allowed a-z 0-9 - _ . (1..64 bytes)
    function _key(string calldata label) private pure returns (bytes32, bool) {
        bytes calldata b = bytes(label);
        uint256 s = 0; uint256 e = b.length;
        while (s < e && b[s] == " ") s++;
        while (e > s && b[e - 1] == " ") e--;
        while (s < e && b[s] == "@") s++;
        if (e == s || e - s > 64) return (0, false);
        bytes memory out = new bytes(e - s);
        for (uint256 i = s; i < e; i++) {
            bytes1 c = b[i];
            if (c >= "A" && c <= "Z") c = bytes1(uint8(c) + 32);
            if (!((c >= "a" && c <= "z") || (c >= "0" && c <= "9") || c == "-" || c == "_" || c == ".")) return (0, false);
            out[i - s] = c;
        }
        return (keccak256(out), true);
    }

    function register(string calldata label, address token, uint256 fee) external payable {
        (bytes32 k, bool ok) = _key(label);
        require(ok, "invalid label");
        require(owners[k] == address(0), "name taken");
        require(fee == registrationFee(token) && msg.value == fee, "wrong fee");
        owners[k] = msg.sender;
        (bool sent,) = treasury.call{value: msg.value}("");
        require(sent, "fee transfer failed");
    }

    function resolve(string calldata label) external view returns (address) {
        (bytes32 k, bool ok) = _key(label);
        return ok ? owners[k] : address(0);
    }

    function release(string calldata label) external {
        (bytes32 k, bool ok) = _key(label);
        require(ok && owners[k] == msg.sender, "not owner");
        delete owners[k];
    }
}
