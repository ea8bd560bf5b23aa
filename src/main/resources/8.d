The ford holds. Now to the mountain pass.
