// SPDX-License-Identifier: MIT
// LOCAL STAND-IN, not the app maker's contract: the shows, passes and follows that the app's
// ticket layer (src/main/java/app/jalvenex/aura/Boletos.kt) reads and writes. chain.js places it
// at the fixed address BOLETOS with hardhat_setCode, so it keeps no constructor state.
pragma solidity ^0.8.28;

contract Boletos {
    struct Show {
        address organizer;
        string title;
        string venue;
        string whenLabel;
        uint256 priceMxn;
        uint256 facePrice;
        uint64 opensAt;
        uint64 closesAt;
        uint256 inventory;
        bool finalized;
        bool cancelled;
        uint8 refundPercent;
        string safetyNote;
    }
    /// status: 0 none, 1 valid, 2 admitted at the door
    struct Pass { uint256 eventId; address holder; uint32 hops; uint8 status; }

    uint256 public showCount;
    uint256 public passCount;
    mapping(uint256 => Show) internal shows;
    mapping(uint256 => Pass) public passes;
    mapping(address => uint256[]) internal held;
    mapping(address => uint256[]) internal byOrganizer;
    mapping(address => address[]) internal followList;
    mapping(address => mapping(address => bool)) public follows;

    event Anunciada(uint256 indexed eventId, address indexed organizer);
    event Comprado(uint256 indexed passId, uint256 indexed eventId, address indexed holder);
    event Entro(uint256 indexed passId, uint256 indexed eventId);

    function anunciar(string calldata title, string calldata venue, string calldata whenLabel, uint256 priceMxn,
        uint256 facePrice, uint64 opensAt, uint64 closesAt, uint256 inventory, uint8 refundPercent,
        string calldata safetyNote) external returns (uint256 id) {
        require(closesAt > block.timestamp && opensAt < closesAt, "Fechas no validas");
        id = ++showCount;
        shows[id] = Show(msg.sender, title, venue, whenLabel, priceMxn, facePrice, opensAt, closesAt, inventory,
            false, false, refundPercent, safetyNote);
        byOrganizer[msg.sender].push(id);
        emit Anunciada(id, msg.sender);
    }

    function cancelar(uint256 id) external {
        require(shows[id].organizer == msg.sender, "Solo quien organiza");
        shows[id].cancelled = true;
    }

    function finalizar(uint256 id) external {
        require(shows[id].organizer == msg.sender, "Solo quien organiza");
        shows[id].finalized = true;
    }

    function comprar(uint256 eventId) external payable returns (uint256 passId) {
        Show storage s = shows[eventId];
        require(s.organizer != address(0), "No existe esa funcion");
        require(!s.cancelled && !s.finalized, "La funcion ya no vende");
        require(block.timestamp >= s.opensAt && block.timestamp < s.closesAt, "La venta no esta abierta");
        require(s.inventory > 0, "Agotado");
        require(msg.value == s.facePrice, "Precio distinto");
        s.inventory--;
        passId = ++passCount;
        passes[passId] = Pass(eventId, msg.sender, 0, 1);
        held[msg.sender].push(passId);
        if (msg.value > 0) payable(s.organizer).transfer(msg.value);
        emit Comprado(passId, eventId, msg.sender);
    }

    /// The door (the show's organizer) admits a pass with the holder's signature over
    /// keccak256(this, passId, deadline), EIP-191 prefixed.
    function admitir(uint256 passId, uint256 deadline, bytes calldata signature) external {
        Pass storage p = passes[passId];
        require(p.status != 0, "No existe ese boleto");
        require(p.status == 1, "Este boleto ya entro");
        Show storage s = shows[p.eventId];
        require(s.organizer == msg.sender, "Solo la puerta de la funcion");
        require(!s.cancelled, "La funcion se cancelo");
        require(block.timestamp <= deadline, "La presentacion vencio");
        require(signature.length == 65, "Firma no valida");
        bytes32 digest = keccak256(abi.encodePacked(address(this), passId, deadline));
        bytes32 h = keccak256(abi.encodePacked("\x19Ethereum Signed Message:\n32", digest));
        bytes32 r = bytes32(signature[0:32]);
        bytes32 sv = bytes32(signature[32:64]);
        uint8 v = uint8(signature[64]);
        if (v < 27) v += 27;
        require(ecrecover(h, v, r, sv) == p.holder, "Firma no valida");
        p.status = 2;
        emit Entro(passId, p.eventId);
    }

    function seguir(address organizer, bool on) external {
        if (on && !follows[msg.sender][organizer]) followList[msg.sender].push(organizer);
        follows[msg.sender][organizer] = on;
    }

    function seguidos(address fan) external view returns (address[] memory out) {
        address[] storage all = followList[fan];
        uint256 n = 0;
        for (uint256 i = 0; i < all.length; i++) if (follows[fan][all[i]]) n++;
        out = new address[](n);
        n = 0;
        for (uint256 i = 0; i < all.length; i++) if (follows[fan][all[i]]) out[n++] = all[i];
    }

    function passesOf(address holder) external view returns (uint256[] memory) { return held[holder]; }

    function funcionesDe(address organizer) external view returns (uint256[] memory) { return byOrganizer[organizer]; }

    function funcion(uint256 id) external view returns (address organizer, string memory title, string memory venue,
        string memory whenLabel, uint256 priceMxn, uint256 facePrice, uint256 opensAt, uint256 closesAt,
        uint256 inventory, bool finalized, bool cancelled, uint256 refundPercent, string memory safetyNote) {
        Show storage s = shows[id];
        return (s.organizer, s.title, s.venue, s.whenLabel, s.priceMxn, s.facePrice, s.opensAt, s.closesAt,
            s.inventory, s.finalized, s.cancelled, s.refundPercent, s.safetyNote);
    }
}
