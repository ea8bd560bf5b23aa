Too many enemies got through. The game is lost.
