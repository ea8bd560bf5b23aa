Chapter 3: The Mountain Pass.
The road winds a long way. Make them walk it under fire.
