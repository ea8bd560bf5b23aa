The pass is closed to them. One battle remains: the citadel.
