# Stand-in for the user's signing token: a SoftHSM2 software token (PIN 1234) holding a test user's
# key and certificate under a three-level test PKI (root, intermediate, user) with an empty CRL
# read through a file: URL, and the CA zip that the signing library reads offline.
# Source it (". stubs/token.sh"): it creates all this once under $TOKEN_HOME and exports
# SOFTHSM2_CONF, PKCS11_DRIVER, PKCS11_DRIVER_PATH and TOKEN_PIN.
export TOKEN_HOME="${TOKEN_HOME:-$HOME/.assinador-token}"
export TOKEN_PIN=1234
export SOFTHSM2_CONF="$TOKEN_HOME/softhsm2.conf"
export PKCS11_DRIVER=/usr/lib/softhsm/libsofthsm2.so
export PKCS11_DRIVER_PATH="$PKCS11_DRIVER"

[ -f "$TOKEN_HOME/pronto" ] || (
    set -e
    rm -rf "$TOKEN_HOME"
    mkdir -p "$TOKEN_HOME/tokens" "$HOME/.java/signer"
    cd "$TOKEN_HOME"
    echo "directories.tokendir = $TOKEN_HOME/tokens" > softhsm2.conf
    cat > pki.cnf <<CNF
[ca]
basicConstraints = critical, CA:TRUE
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[user]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:file://$TOKEN_HOME/intermediaria.crl
[crl]
default_ca = intermediaria
[intermediaria]
database = index.txt
default_md = sha256
default_crl_days = 3650
CNF
    touch index.txt
    openssl req -x509 -newkey rsa:2048 -nodes -keyout raiz.key -out raiz.pem -days 3650 \
        -subj "/C=BR/O=Teste/CN=AC Raiz de Teste" -config pki.cnf -extensions ca
    for name in intermediaria usuario; do
        openssl req -newkey rsa:2048 -nodes -keyout $name.key -out $name.csr -subj "/C=BR/O=Teste/CN=$name de teste"
    done
    openssl x509 -req -in intermediaria.csr -CA raiz.pem -CAkey raiz.key -CAcreateserial -days 3650 \
        -extfile pki.cnf -extensions ca -out intermediaria.pem
    openssl x509 -req -in usuario.csr -CA intermediaria.pem -CAkey intermediaria.key -CAcreateserial -days 365 \
        -extfile pki.cnf -extensions user -out usuario.pem
    openssl ca -gencrl -config pki.cnf -name intermediaria -keyfile intermediaria.key -cert intermediaria.pem -out crl.pem
    openssl crl -in crl.pem -outform DER -out intermediaria.crl
    for name in raiz intermediaria usuario; do openssl x509 -in $name.pem -outform DER -out $name.der; done
    openssl pkcs8 -topk8 -nocrypt -in usuario.key -outform DER -out usuario.key.der
    rm -f "$HOME/.java/signer/ACcompactado.zip"
    jar cfM "$HOME/.java/signer/ACcompactado.zip" raiz.der intermediaria.der
    softhsm2-util --init-token --free --label assinador --pin $TOKEN_PIN --so-pin 12345678
    p11="pkcs11-tool --module $PKCS11_DRIVER --token-label assinador --login --pin $TOKEN_PIN --write-object"
    $p11 usuario.key.der --type privkey --id 01 --label usuario
    $p11 usuario.der --type cert --id 01 --label usuario
    $p11 intermediaria.der --type cert --id 02 --label intermediaria
    $p11 raiz.der --type cert --id 03 --label raiz
    touch pronto
) >"$TOKEN_HOME.log" 2>&1 || { cat "$TOKEN_HOME.log"; false; }
