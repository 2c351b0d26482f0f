INSERT INTO events (event_type, name, timestamp_ms, app_session_id) VALUES ('rule_delivery', ?, ?, ?)
