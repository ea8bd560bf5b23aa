The citadel stands. The war is won!
