// SPDX-License-Identifier: MIT
// LOCAL STAND-IN, not the app maker's contracts: protocol treasury, DisCO factory and DisCO node
// written only from what the Kotlin callers (protocol/ActionRunner.2-4.kt) call and decode.
pragma solidity ^0.8.28;

uint256 constant PERIOD = 7 days;

/// Collects protocol fees (names, anchors) and splits them among live DisCO nodes per period.
contract ProtocolTreasury {
    address private immutable factory;
    uint256 private immutable start = block.timestamp;
    address[] private nodes;
    mapping(address => bool) private registered;
    mapping(address => bool) private retired;
    mapping(uint256 => bool) private distributed;

    constructor(address factory_) { factory = factory_; }

    receive() external payable {}

    function registerNode(address node) external {
        require(msg.sender == factory, "only factory");
        require(!registered[node], "known node");
        registered[node] = true;
        nodes.push(node);
    }

    function retireNode() external {
        require(registered[msg.sender], "not a node");
        retired[msg.sender] = true;
    }

    function getNodes() external view returns (address[] memory) { return nodes; }

    function isNode(address node) public view returns (bool) { return registered[node] && !retired[node]; }

    function distribute(uint256 periodId, address token) external {
        require(token == address(0), "unsupported token");
        require(periodId <= (block.timestamp - start) / PERIOD, "period not started");
        require(!distributed[periodId], "already distributed");
        uint256 live = 0;
        for (uint256 i = 0; i < nodes.length; i++) if (isNode(nodes[i])) live++;
        require(live > 0, "no nodes");
        uint256 share = address(this).balance / live;
        require(share > 0, "nothing to distribute");
        distributed[periodId] = true;
        for (uint256 i = 0; i < nodes.length; i++) {
            if (!isNode(nodes[i])) continue;
            (bool ok,) = nodes[i].call{value: share}("");
            require(ok, "node refused share");
        }
    }
}

contract DisCOFactory {
    ProtocolTreasury private immutable treasury;

    constructor(ProtocolTreasury t) { treasury = t; }

    function createNode(string calldata name) external payable returns (address node) {
        require(bytes(name).length > 0 && bytes(name).length <= 64, "bad name");
        node = address(new DisCONode{value: msg.value}(name, msg.sender, treasury));
        treasury.registerNode(node);
    }
}

/// A DisCO: governance adds members; members tip each other (love), contribute to the period pool
/// (care) and harvest their care-weighted share of a period's pool (livelihood).
contract DisCONode {
    string public name;
    address public governance;
    uint256 public memberCount;
    mapping(address => bool) public isMember;
    mapping(address => uint256) public lovePoints;
    mapping(address => uint256) public carePoints;
    mapping(address => uint256) public livelihoodPoints;

    ProtocolTreasury private immutable treasury;
    uint256 private immutable createdAt = block.timestamp;
    bool private dissolved;
    mapping(uint256 => uint256) private pool;
    mapping(uint256 => uint256) private paid;
    mapping(uint256 => uint256) private totalCare;
    mapping(uint256 => mapping(address => uint256)) private careIn;
    mapping(uint256 => mapping(address => uint256)) private harvested;

    constructor(string memory name_, address governance_, ProtocolTreasury treasury_) payable {
        name = name_;
        governance = governance_;
        treasury = treasury_;
        isMember[governance_] = true;
        memberCount = 1;
        pool[0] = msg.value;
    }

    modifier live() { require(!dissolved, "dissolved"); _; }
    modifier onlyMember() { require(isMember[msg.sender], "not a member"); _; }

    function currentPeriod() public view returns (uint256) { return (block.timestamp - createdAt) / PERIOD; }

    /// treasury shares and plain transfers feed the current period's pool
    receive() external payable live { pool[currentPeriod()] += msg.value; }

    function addMember(address account) external live {
        require(msg.sender == governance, "only governance");
        require(account != address(0) && !isMember[account], "already a member");
        isMember[account] = true;
        memberCount++;
    }

    function tip(address to, address token, uint256 amount) external payable live onlyMember {
        require(token == address(0), "unsupported token");
        require(isMember[to], "recipient not a member");
        require(to != msg.sender, "self tip");
        require(amount > 0 && msg.value == amount, "value != amount");
        lovePoints[to] += 1;
        (bool ok,) = to.call{value: amount}("");
        require(ok, "transfer failed");
    }

    function contribute(address token, uint256 amount) external payable live onlyMember {
        require(token == address(0), "unsupported token");
        require(amount > 0 && msg.value == amount, "value != amount");
        uint256 p = currentPeriod();
        pool[p] += amount;
        careIn[p][msg.sender] += 1;
        totalCare[p] += 1;
        carePoints[msg.sender] += 1;
    }

    function harvest(uint256 periodId, address token) external live onlyMember {
        require(token == address(0), "unsupported token");
        require(periodId <= currentPeriod(), "future period");
        require(totalCare[periodId] > 0, "no care in period");
        uint256 entitled = pool[periodId] * careIn[periodId][msg.sender] / totalCare[periodId];
        uint256 due = entitled > harvested[periodId][msg.sender] ? entitled - harvested[periodId][msg.sender] : 0;
        uint256 left = pool[periodId] - paid[periodId];
        if (due > left) due = left;
        require(due > 0, "nothing to harvest");
        harvested[periodId][msg.sender] += due;
        paid[periodId] += due;
        livelihoodPoints[msg.sender] += 1;
        (bool ok,) = msg.sender.call{value: due}("");
        require(ok, "transfer failed");
    }

    function dissolve(address residualTo) external live {
        require(msg.sender == governance, "only governance");
        require(residualTo != address(0), "empty residual");
        dissolved = true;
        treasury.retireNode();
        (bool ok,) = residualTo.call{value: address(this).balance}("");
        require(ok, "transfer failed");
    }
}
