#!/usr/bin/env bash
# Stand-in key files, for tests and tries only: a merchant's PKCS12 key and the platform's
# certificate can only be had from the platform, so this makes look-alikes with keytool.
# Usage: stubs/make-keys.sh DIR PASSWORD
#   merchant.pfx, merchant.cer  the merchant's key and certificate
#   platform.pfx, platform.cer  the platform's (CN and SAN localhost, for the stand-in server's HTTPS)
#   truststore.p12              holds platform.cer, for -Djavax.net.ssl.trustStore
set -e
dir=${1:?usage: make-keys.sh DIR PASSWORD}
pwd=${2:?usage: make-keys.sh DIR PASSWORD}
mkdir -p "$dir"
rm -f "$dir"/merchant.pfx "$dir"/merchant.cer "$dir"/platform.pfx "$dir"/platform.cer "$dir"/truststore.p12
for who in merchant platform; do
    cn=$who; [ $who = platform ] && cn=localhost
    keytool -genkeypair -alias $who -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$cn" \
        -ext SAN=dns:$cn -storetype PKCS12 -keystore "$dir/$who.pfx" -storepass "$pwd" -keypass "$pwd"
    keytool -exportcert -alias $who -keystore "$dir/$who.pfx" -storepass "$pwd" -file "$dir/$who.cer"
done
keytool -importcert -noprompt -alias platform -file "$dir/platform.cer" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pwd"
