The valley is safe. The river ford is next.
