#!/bin/sh
# Starts PostgreSQL and the app's parse-server on 127.0.0.1:1337 (seeded once); does nothing when it is up.
cd "$(dirname "$0")" || exit 1
health() { curl -sf -H 'X-Parse-Application-Id: bbcenglish' http://127.0.0.1:1337/parse/health >/dev/null; }
health && exit 0
service postgresql start >/dev/null
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='bbcenglish'\"" | grep -q 1 ||
  su postgres -c "createdb -O parse bbcenglish"
[ -d node_modules ] || npm ci --no-audit --no-fund >/dev/null
nohup node server.js > server.log 2>&1 &
for i in $(seq 60); do health && grep -q running server.log && exit 0; sleep 1; done
cat server.log; exit 1
