#!/bin/sh
# Stand-in USB key provisioning, written for this project (README.md): makes a test SM2 CA (once,
# in $SKF_ROOT/.ca) and a device folder $SKF_ROOT/DEV (default UKEY0001) holding application
# TestApp (user PIN 111111, admin PIN 888888, 10 retries each), an SM2 container CON1_SM2 and an
# RSA-2048 container CON2_RSA, each with sign and enc key pairs and CA-issued certificates.
# The folder is built aside and moved in at the end, which is a plug event.
set -e
ROOT=${SKF_ROOT:-$HOME/.skfkeys}
DEV=${1:-UKEY0001}
CA=$ROOT/.ca
ID=distid:1234567812345678
[ -e "$ROOT/$DEV" ] && { echo "$ROOT/$DEV exists"; exit 1; }
mkdir -p "$CA"
if [ ! -f "$CA/ca.crt" ]; then
	openssl genpkey -algorithm SM2 -out "$CA/ca.key"
	openssl req -new -x509 -key "$CA/ca.key" -sm3 -sigopt $ID -days 3650 -out "$CA/ca.crt" \
		-subj "/C=CN/O=SKF Test/CN=SKF Test CA" -addext basicConstraints=critical,CA:TRUE \
		-addext keyUsage=critical,keyCertSign,cRLSign
fi
T=$ROOT/.new-$DEV-$$
A=$T/TestApp
trap 'rm -rf "$T"' EXIT
mkdir -p "$A/files" "$A/containers"
echo "Stand-in SKF" > "$T/manufacturer"
echo "SKF Test" > "$T/issuer"
echo "$DEV" > "$T/label"
echo "SN$(openssl rand -hex 6 | tr a-f A-F)" > "$T/serial"
echo 01000102 > "$T/version"
echo 00000000000000000000000000000000 > "$T/authkey"
echo "888888 10 10 1" > "$A/admin.pin"
echo "111111 10 10 1" > "$A/user.pin"

# container NAME sm2|rsa
container() {
	C=$A/containers/$1
	mkdir -p "$C"
	for u in sign enc; do
		if [ $2 = sm2 ]; then
			openssl genpkey -algorithm SM2 -out "$C/$u.key"
			openssl req -new -key "$C/$u.key" -sm3 -sigopt $ID -subj "/C=CN/O=SKF Test/CN=$DEV $1 $u" -out "$T/csr"
			V="-vfyopt $ID"
		else
			openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$C/$u.key" 2>/dev/null
			openssl req -new -key "$C/$u.key" -sha256 -subj "/C=CN/O=SKF Test/CN=$DEV $1 $u" -out "$T/csr"
			V=
		fi
		[ $u = sign ] && KU=digitalSignature,nonRepudiation || KU=keyEncipherment,dataEncipherment,keyAgreement
		printf 'basicConstraints=CA:FALSE\nkeyUsage=critical,%s\nsubjectKeyIdentifier=hash\nauthorityKeyIdentifier=keyid\n' \
			$KU > "$T/ext"
		openssl x509 -req -in "$T/csr" $V -CA "$CA/ca.crt" -CAkey "$CA/ca.key" -sm3 -sigopt $ID \
			-set_serial 0x$(openssl rand -hex 8) -days 3650 -extfile "$T/ext" -out "$C/$u.crt" 2>/dev/null
	done
	rm -f "$T/csr" "$T/ext"
}
container CON1_SM2 sm2
container CON2_RSA rsa
chmod -R go-rwx "$T"
mv "$T" "$ROOT/$DEV"
echo "provisioned $ROOT/$DEV"
