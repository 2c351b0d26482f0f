INSERT INTO events (event_type, name, timestamp_ms, properties) VALUES (?, ?, ?, ?)
