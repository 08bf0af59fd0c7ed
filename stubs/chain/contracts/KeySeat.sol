// SPDX-License-Identifier: MIT
// LOCAL STAND-IN, not the app maker's contract: FIEL/FIREL key seat written only from what
// protocol/Fiel.kt (bindCall, releaseCall, readKeySeat) sends and reads. Placed at KEY_SEAT with
// hardhat_setCode, so it keeps no constructor state.
pragma solidity ^0.8.28;

/// seats(sha256(certDER)) = (holder, certificate notAfter). bind/release prove possession with a
/// PKCS#1 v1.5 SHA-256 RSA-2048 signature over the statement, checked with the modexp precompile
/// against the modulus found at modulusAt inside the certificate.
contract KeySeat {
    struct Seat { address holder; uint64 expiresAt; }
    mapping(bytes32 => Seat) public seats;

    bytes private constant BIND_MARK = "jalvenex:key:v1";
    bytes private constant RELEASE_MARK = "jalvenex:key:release:v1";

    function bind(bytes calldata cert, uint16 modulusAt, uint16 expiryAt, bytes calldata signature,
        bytes calldata statement) external {
        bytes32 fp = _checked(cert, modulusAt, signature, statement, BIND_MARK);
        require(_lineCount(statement) >= 4, "short statement");
        address holder = _didAddress(_line(statement, 1));
        require(holder == msg.sender, "statement names another identity");
        uint64 expiresAt = _derTime(cert, expiryAt);
        require(expiresAt > block.timestamp, "certificate expired");
        Seat storage s = seats[fp];
        require(s.holder == address(0) || s.holder == holder || s.expiresAt <= block.timestamp, "seat taken");
        seats[fp] = Seat(holder, expiresAt);
    }

    function release(bytes calldata cert, uint16 modulusAt, bytes calldata signature, bytes calldata statement) external {
        bytes32 fp = _checked(cert, modulusAt, signature, statement, RELEASE_MARK);
        require(seats[fp].holder != address(0), "seat empty");
        delete seats[fp];
    }

    /// signature + mark + fingerprint line; returns the fingerprint
    function _checked(bytes calldata cert, uint256 at, bytes calldata sig, bytes calldata statement, bytes memory mark)
        private view returns (bytes32 fp) {
        fp = sha256(cert);
        require(keccak256(_line(statement, 0)) == keccak256(mark), "not a key statement");
        require(_sameHex(_line(statement, 2), fp), "statement names another fingerprint");
        require(sig.length == 256 && cert.length >= at + 259, "bad sizes");
        require(cert[at + 256] == 0x02, "no exponent after modulus");
        uint256 elen = uint8(cert[at + 257]);
        require(elen >= 1 && elen <= 8 && cert.length >= at + 258 + elen, "bad exponent");
        (bool ok, bytes memory em) = address(5).staticcall(abi.encodePacked(
            uint256(256), elen, uint256(256), sig, cert[at + 258:at + 258 + elen], cert[at:at + 256]));
        require(ok && em.length == 256, "modexp failed");
        bytes memory pad = new bytes(202);
        for (uint256 i = 0; i < 202; i++) pad[i] = 0xff;
        bytes memory want = abi.encodePacked(hex"0001", pad, hex"003031300d060960864801650304020105000420", sha256(statement));
        require(keccak256(em) == keccak256(want), "bad signature");
    }

    function _lineCount(bytes calldata s) private pure returns (uint256 n) {
        n = 1;
        for (uint256 i = 0; i < s.length; i++) if (s[i] == "\n") n++;
    }

    function _line(bytes calldata s, uint256 k) private pure returns (bytes memory) {
        uint256 start = 0; uint256 n = 0;
        for (uint256 i = 0; i <= s.length; i++) {
            if (i == s.length || s[i] == "\n") {
                if (n == k) return s[start:i];
                n++; start = i + 1;
            }
        }
        return "";
    }

    function _nib(bytes1 c) private pure returns (uint8) {
        if (c >= "0" && c <= "9") return uint8(c) - 48;
        if (c >= "a" && c <= "f") return uint8(c) - 87;
        if (c >= "A" && c <= "F") return uint8(c) - 55;
        revert("not hex");
    }

    /// 64 hex digits (optional 0x), any case, equal to h
    function _sameHex(bytes memory t, bytes32 h) private pure returns (bool) {
        uint256 o = (t.length == 66 && t[0] == "0" && (t[1] == "x" || t[1] == "X")) ? 2 : 0;
        if (t.length != 64 + o) return false;
        uint256 v;
        for (uint256 i = 0; i < 64; i++) v = (v << 4) | _nib(t[o + i]);
        return bytes32(v) == h;
    }

    /// did:…:0x<40 hex> → address
    function _didAddress(bytes memory did) private pure returns (address) {
        require(did.length >= 42, "bad did");
        uint256 o = did.length - 40;
        require(did[o - 2] == "0" && did[o - 1] == "x" && (o == 2 || did[o - 3] == ":"), "bad did");
        uint160 v;
        for (uint256 i = 0; i < 40; i++) v = (v << 4) | _nib(did[o + i]);
        return address(v);
    }

    function _digits(bytes calldata b, uint256 at, uint256 n) private pure returns (uint256 v) {
        for (uint256 i = 0; i < n; i++) {
            uint8 c = uint8(b[at + i]);
            require(c >= 48 && c <= 57, "bad time");
            v = v * 10 + (c - 48);
        }
    }

    /// UTCTime (0x17, 13) or GeneralizedTime (0x18, 15) at `at` → unix seconds
    function _derTime(bytes calldata der, uint256 at) private pure returns (uint64) {
        require(der.length >= at + 17, "bad time");
        uint256 y; uint256 p;
        if (der[at] == 0x17 && uint8(der[at + 1]) == 13 && der[at + 14] == "Z") {
            y = _digits(der, at + 2, 2); y += y >= 50 ? 1900 : 2000; p = at + 4;
        } else if (der[at] == 0x18 && uint8(der[at + 1]) == 15 && der[at + 16] == "Z") {
            y = _digits(der, at + 2, 4); p = at + 6;
        } else revert("no time at expiry offset");
        uint256 m = _digits(der, p, 2);
        uint256 d = _digits(der, p + 2, 2);
        require(m >= 1 && m <= 12 && d >= 1 && d <= 31, "bad date");
        // days from civil (H. Hinnant)
        uint256 yy = m <= 2 ? y - 1 : y;
        uint256 era = yy / 400;
        uint256 yoe = yy - era * 400;
        uint256 doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        uint256 doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        uint256 days_ = era * 146097 + doe - 719468;
        return uint64(days_ * 86400 + _digits(der, p + 4, 2) * 3600 + _digits(der, p + 6, 2) * 60 + _digits(der, p + 8, 2));
    }
}
