Flyers! Cannons cannot reach them. Flak, guns, tesla and mortars can.
