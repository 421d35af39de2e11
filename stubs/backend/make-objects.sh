#!/usr/bin/env bash
# Rebuilds the sample mini-app package for the backend stand-in: stores each file of miniapp/ in
# objects/ under its SHA-256, writes miniapp-descriptor.json and puts its base64 form into the
# miniApp action of config.json. Run after editing a file in miniapp/.
set -euo pipefail
cd "$(dirname "$0")"
rm -f objects/*
files="" total=0
for name in index.html amply-runtime.js document.json; do
  sha=$(sha256sum "miniapp/$name" | cut -d' ' -f1)
  bytes=$(wc -c < "miniapp/$name")
  cp "miniapp/$name" "objects/$sha"
  files="$files${files:+,}
    {\"path\": \"$name\", \"sha256\": \"$sha\", \"bytes\": $bytes}"
  total=$((total + bytes))
done
cat > miniapp-descriptor.json <<JSON
{
  "v": 1,
  "documentId": "welcome-offer",
  "documentVersion": 1,
  "projectId": "sample",
  "schemaVersion": 1,
  "bridgeProtocol": 1,
  "runtimeSemver": "1.0.0",
  "publishedAt": "2026-12-01T00:00:00Z",
  "capabilities": ["track", "deepLink", "close", "properties", "statusBar", "requestReview"],
  "totalBytes": $total,
  "files": [$files
  ]
}
JSON
b64=$(base64 -w0 miniapp-descriptor.json)
sed -i "s|\"descriptorB64\": \"[^\"]*\"|\"descriptorB64\": \"$b64\"|" config.json
