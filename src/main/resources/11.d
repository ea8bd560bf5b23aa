Chapter 4: The Citadel.
This is their last attack. Everything they have is coming.
