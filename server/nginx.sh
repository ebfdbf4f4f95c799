#!/usr/bin/env bash
# Starts or stops the nginx-rtmp server that the tests and the README's example use.
#   server/nginx.sh start   writes server/run/nginx.conf, makes the TLS key and certificate,
#                           and starts nginx on 127.0.0.1 (rtmp 1935, rtmps 1936)
#   server/nginx.sh stop
# Needs: apt-get install nginx-light libnginx-mod-rtmp libnginx-mod-stream openssl
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
case "${1:-start}" in
  start)
    mkdir -p "$run/record" "$run/vod"
    sed "s|@RUN@|$run|g" "$here/nginx.conf.in" > "$run/nginx.conf"
    if [ ! -f "$run/cert.pem" ]; then
      openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext subjectAltName=DNS:localhost,IP:127.0.0.1 \
        -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
    fi
    if [ -f "$run/nginx.pid" ] && kill -0 "$(cat "$run/nginx.pid")" 2>/dev/null; then
      echo "nginx-rtmp already running"; exit 0
    fi
    nginx -p "$run" -c "$run/nginx.conf"
    echo "nginx-rtmp listening on 127.0.0.1:1935 (rtmp) and 127.0.0.1:1936 (rtmps)"
    ;;
  stop)
    [ -f "$run/nginx.conf" ] && nginx -p "$run" -c "$run/nginx.conf" -s stop 2>/dev/null || true
    ;;
  *) echo "usage: $0 start|stop"; exit 2 ;;
esac
