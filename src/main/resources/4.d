A heavy enemy leads this wave. Keep your strongest towers near the end of the path.
