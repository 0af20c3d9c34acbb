#!/usr/bin/env python3
# Stand-in for the app's update server (descargas.ordeneo.com), which can't be had here.
# It builds a newer APK of com.ordeneo.pide with Debian's aapt, writes index.json beside it in the
# form UpdateIndexLoader reads, makes a self-signed certificate for that host and a trust store
# with it, and serves the folder .servidor/ over https on 127.0.0.1:8443.
# The host is resolved to 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file) and the certificate
# trusted by .servidor/confianza.p12 (-Djavax.net.ssl.trustStore), both set in pom.xml.
# Usage: python3 stubs/servidor_actualizaciones.py [--sin-version]   (--sin-version: no newer release)
import hashlib
import http.server
import json
import os
import ssl
import subprocess
import sys

RAIZ = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CARPETA = os.path.join(RAIZ, ".servidor")
HOST = "descargas.ordeneo.com"
PUERTO = 8443
CLAVE = "pide"
VERSION_CODE = 2
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def preparar(sin_version):
    os.makedirs(os.path.join(CARPETA, CLAVE), exist_ok=True)
    apk = os.path.join(CARPETA, CLAVE, "%s-%d.apk" % (CLAVE, VERSION_CODE))
    subprocess.run(["aapt", "package", "-f", "--version-code", str(VERSION_CODE), "--version-name", "1.1",
                    "--replace-version", "-M", os.path.join(RAIZ, "src/main/AndroidManifest.xml"),
                    "-S", os.path.join(RAIZ, "src/main/res"), "-I", FRAMEWORK, "-F", apk], check=True)
    with open(apk, "rb") as f:
        datos = f.read()
    indice = {} if sin_version else {CLAVE: {
        "package": "com.ordeneo.pide", "versionCode": VERSION_CODE, "file": os.path.basename(apk),
        "sha256": hashlib.sha256(datos).hexdigest(), "size": len(datos), "version": "1.1", "minSdk": 23}}
    with open(os.path.join(CARPETA, CLAVE, "index.json"), "w") as f:
        json.dump(indice, f)
    cert, clave, almacen = (os.path.join(CARPETA, n) for n in ("cert.pem", "clave.pem", "confianza.p12"))
    if not os.path.exists(almacen):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", clave, "-out", cert, "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:" + HOST], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "servidor", "-file", cert,
                        "-keystore", almacen, "-storetype", "PKCS12", "-storepass", "confianza"],
                       check=True, capture_output=True)
    return cert, clave


def main():
    cert, clave = preparar("--sin-version" in sys.argv)
    manejador = lambda *a, **k: http.server.SimpleHTTPRequestHandler(*a, directory=CARPETA, **k)
    servidor = http.server.ThreadingHTTPServer(("127.0.0.1", PUERTO), manejador)
    contexto = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexto.load_cert_chain(cert, clave)
    servidor.socket = contexto.wrap_socket(servidor.socket, server_side=True)
    print("Servidor de actualizaciones en https://%s:%d/%s/index.json" % (HOST, PUERTO, CLAVE), flush=True)
    servidor.serve_forever()


if __name__ == "__main__":
    main()
