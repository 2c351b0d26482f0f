SELECT COUNT(*) FROM events WHERE event_type = 'rule_delivery' AND name = ? AND timestamp_ms >= ? AND timestamp_ms <= ?
