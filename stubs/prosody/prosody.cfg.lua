-- The chat server for runs and tests (Debian's prosody; .ci/run starts it and registers the seed users).
-- Loopback only; the Smack 3.1.0 client logs in with SASL PLAIN over a plain (non-TLS) connection.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
data_path = "/var/lib/prosody"
pidfile = "/var/lib/prosody/qualezo.pid"
log = { warn = "/var/lib/prosody/qualezo.log" }
certificates = "/etc/prosody/certs"
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "disco", "roster", "saslauth", "presence", "message", "iq", "offline", "vcard", "ping", "posix" }
modules_disabled = { "s2s", "tls" }

VirtualHost "localhost"
