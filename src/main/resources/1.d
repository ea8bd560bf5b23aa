Chapter 1: The Green Valley.
Raiders are coming down the valley road. Build a generator first, then guns beside the road.
