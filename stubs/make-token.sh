#!/bin/sh
# Stand-in for the signer's smart card: creates a SoftHSM2 token (Debian package softhsm2) that
# holds a signing key and its certificate, issued by a test CA made here. The certificate names the
# revocation stand-in (stubs/RevocationServer.java) as its CRL distribution point and OCSP address.
# Usage: stubs/make-token.sh <folder> [PIN] [revocation base URL]
# Afterwards: export SOFTHSM2_CONF=<folder>/softhsm2.conf and run the program with
# -Dbt.signer.pkcs11.library=/usr/lib/softhsm/libsofthsm2.so
set -e
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
PIN=${2:-1234}
REV=${3:-http://127.0.0.1:8092}
LIB=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label bt-signer --so-pin "$PIN$PIN" --pin "$PIN" >/dev/null

cd "$DIR"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/CN=BT Test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout signer.key -out signer.csr -subj "/CN=BT Test Signer/O=BT" 2>/dev/null
cat > signer.ext <<EXT
keyUsage=critical,digitalSignature,nonRepudiation
extendedKeyUsage=emailProtection
crlDistributionPoints=URI:$REV/crl
authorityInfoAccess=OCSP;URI:$REV/ocsp
EXT
openssl x509 -req -in signer.csr -CA ca.pem -CAkey ca.key -CAcreateserial -out signer.pem -days 730 -extfile signer.ext 2>/dev/null
openssl pkcs12 -export -inkey signer.key -in signer.pem -certfile ca.pem -name signer -passout pass:"$PIN" -out signer.p12

printf 'name = make-token\nlibrary = %s\nslotListIndex = 0\n' "$LIB" > pkcs11.cfg
keytool -importkeystore -noprompt -srckeystore signer.p12 -srcstoretype PKCS12 -srcstorepass "$PIN" \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass "$PIN" \
  -addprovider SunPKCS11 -providerArg "$DIR/pkcs11.cfg" >/dev/null
echo "Token ready in $DIR (PIN $PIN); export SOFTHSM2_CONF=$DIR/softhsm2.conf"
openssl x509 -in signer.pem -noout -fingerprint -sha1
